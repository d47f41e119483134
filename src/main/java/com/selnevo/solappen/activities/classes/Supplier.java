/*
 * Keeps a supplier's id, name, AbmUrl, banner text and AgUrl. The logotype, support email, design,
 * information URL, image and available rooms passed in are not stored.
 */
package com.selnevo.solappen.activities.classes;

/** A supplier (operator) as the server's start information lists it. */
public class Supplier {
    private final int supplierID;
    private final String name;
    private final String abmUrl;
    private final String bannerText;
    private final String agUrl;

    /**
     * Arguments follow the order of the fields in a start-information supplier object, as
     * AppTest.supplier writes them.
     */
    public Supplier(int supplierID, String name, String logotype, String supportEmail, String appDesign, String abmUrl,
                    String bannerText, String informationUrl, String image, int availableRooms, String agUrl) {
        this.supplierID = supplierID;
        this.name = name;
        this.abmUrl = abmUrl;
        this.bannerText = bannerText;
        this.agUrl = agUrl;
    }

    public int getSupplierID() {
        return supplierID;
    }

    public String getName() {
        return name;
    }

    public String getAbmUrl() {
        return abmUrl;
    }

    public String getBannerText() {
        return bannerText;
    }

    public String getAgUrl() {
        return agUrl;
    }
}
