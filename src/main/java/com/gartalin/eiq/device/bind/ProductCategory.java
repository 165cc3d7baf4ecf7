/*
 * Groups the products that share one name resource, with an icon resource for their grid tile.
 */
package com.gartalin.eiq.device.bind;

import com.gartalin.eiq.model.MyProduct;

import java.util.ArrayList;
import java.util.List;

public class ProductCategory {
    public List<MyProduct> products = new ArrayList<>();
    public int iconRes;
    public int nameRes;

    public ProductCategory(int nameRes) {
        this.nameRes = nameRes;
    }
}
