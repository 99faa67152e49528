/*
 * Maps one store to a row of an ORMLite table: the StoreJSON constructor copies each parsed field
 * from the downloaded list, the no-argument constructor lets ORMLite build objects for rows it
 * reads back, and the getters hand the values out, since the class has no setters.
 */
package com.evvotor.quickshop.store.locations;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One row of the downloaded store list. Column names are the field constants in StoreDao, which
 * queries by them.
 */
@DatabaseTable(tableName = StoreDao.TABLE_NAME)
public class Store {

    /**
     * id = true makes this column the table's primary key, so two stores with the same id can't
     * both be stored, and lookups by id go through it.
     */
    @DatabaseField(columnName = StoreDao.FIELD_ID, id = true)
    private String id;

    @DatabaseField(columnName = StoreDao.FIELD_NAME)
    private String name;

    @DatabaseField(columnName = StoreDao.FIELD_BRANCH_CODE)
    private String branchCode;

    /**
     * Boxed Double so a store without coordinates is stored as a null column instead of 0.0, which
     * would read as a real position.
     */
    @DatabaseField(columnName = StoreDao.FIELD_LAT)
    private Double lat;

    @DatabaseField(columnName = StoreDao.FIELD_LNG)
    private Double lng;

    @DatabaseField(columnName = StoreDao.FIELD_ADDRESS)
    private String address;

    @DatabaseField(columnName = StoreDao.FIELD_ADDRESS2)
    private String address2;

    @DatabaseField(columnName = StoreDao.FIELD_TOWN)
    private String town;

    @DatabaseField(columnName = StoreDao.FIELD_COUNTY)
    private String county;

    @DatabaseField(columnName = StoreDao.FIELD_POSTCODE)
    private String postCode;

    @DatabaseField(columnName = StoreDao.FIELD_STANDARD_OPEN_HOURS)
    private String standardOpenHours;

    @DatabaseField(columnName = StoreDao.FIELD_WEB)
    private String web;

    /**
     * Boxed Boolean keeps "not given" apart from false.
     */
    @DatabaseField(columnName = StoreDao.FIELD_IS_NEW)
    private Boolean isNew;

    /**
     * ORMLite calls this constructor for each row it reads and then fills the annotated fields by
     * reflection, which is why the fields need no setters.
     */
    public Store() {
        // Default constructor needed for database access.
    }

    /**
     * Copies field for field with no check or default, so whatever values the JSON object returns
     * are what get stored.
     */
    public Store(StoreJSON json) {
        id = json.getId();
        name = json.getName();
        branchCode = json.getBranchCode();
        lat = json.getLat();
        lng = json.getLng();
        address = json.getAddress();
        address2 = json.getAddress2();
        town = json.getTown();
        county = json.getCounty();
        postCode = json.getPostCode();
        standardOpenHours = json.getStandardOpenHours();
        web = json.getWeb();
        isNew = json.isNew();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBranchCode() {
        return branchCode;
    }

    /** Null when the list gave no usable number. */
    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public String getAddress() {
        return address;
    }

    public String getAddress2() {
        return address2;
    }

    public String getTown() {
        return town;
    }

    public String getCounty() {
        return county;
    }

    public String getPostCode() {
        return postCode;
    }

    public String getStandardOpenHours() {
        return standardOpenHours;
    }
}
