// Stand-in for BaseRecyclerViewAdapterHelper 2.x's interface com.chad.library.adapter.base.entity.MultiItemEntity.
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
