/*
 * Request contract: payload bytes built for a sequence number, and the service and characteristic
 * to write.
 */
package com.mivedex.mesh.core;

/**
 * MeshAdapter 发送的请求
 */
public interface IRequest {

    byte[] getBytes(int seq);

    String getService();

    String getCharacteristic();
}
