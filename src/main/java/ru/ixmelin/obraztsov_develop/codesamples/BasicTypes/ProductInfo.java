package ru.ixmelin.obraztsov_develop.codesamples.BasicTypes;

import ru.ixmelin.obraztsov_develop.codesamples.Utils.Md5;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.Settings;

/**
 * One in-app product: its store id, its title and description from the app's strings, and the
 * price that the billing service reports.
 */
public class ProductInfo {
    public String id;
    public String title;
    public String description;
    private String mPrice = "";

    public ProductInfo(String id, String title, String description) {
        this.id = id;
        this.title = title;
        this.description = description;
    }

    /**
     * Empty while the billing service reports none.
     */
    public String getPrice() {
        return mPrice;
    }

    public void setPrice(String price) {
        mPrice = price;
    }

    /**
     * Bought products are stored by this device-bound hash, not by their id.
     */
    public String getIdMd5() {
        return Md5.fromString(id + Settings.getDeviceId());
    }

    public boolean isBought() {
        return Settings.getInAppList().contains(getIdMd5());
    }
}
