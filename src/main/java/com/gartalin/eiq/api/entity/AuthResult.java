package com.gartalin.eiq.api.entity;

/**
 * User-centre auths answer; its data array holds one DataBean per linked service.
 */
public class AuthResult {

    /**
     * Static, so a DataBean can be created without an enclosing AuthResult instance.
     */
    public static class DataBean {
        /**
         * service type: 1, 2, 3 or 6
         */
        private int type;

        public int getType() {
            return type;
        }
    }
}
