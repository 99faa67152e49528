package com.evvotor.quickshop.product.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.evvotor.quickshop.home.jobs.BasketResponse;

import java.util.regex.Pattern;

/**
 * One line of a shopping list: a product code with a quantity, or a free-text note (empty SKU).
 * Stock and its status come from the last stock check and are not stored.
 */
@DatabaseTable(tableName = ProductItemDao.TABLE_NAME)
public class ProductItem {

    /**
     * Four to ten letters and digits, at least one a digit: "AB1234" is a code, "hammer" is a
     * note.
     */
    private static final Pattern PRODUCT_CODE_PATTERN = Pattern.compile("(?=.*\\d)[A-Za-z0-9]{4,10}");

    public enum StockStatus {
        Unchecked,
        Checking,
        Checked,
        Error
    }

    @DatabaseField(columnName = ProductItemDao.FIELD_ID, generatedId = true, index = true)
    private int id;

    @DatabaseField(columnName = ProductItemDao.FIELD_PROJECT_ID, index = true)
    private int projectId;

    @DatabaseField(columnName = ProductItemDao.FIELD_SKU)
    private String sku = "";

    @DatabaseField(columnName = ProductItemDao.FIELD_QUANTITY)
    private int quantity;

    @DatabaseField(columnName = ProductItemDao.FIELD_NOTE)
    private String note = "";

    @DatabaseField(columnName = ProductItemDao.FIELD_DESCRIPTION)
    private String description = "";

    @DatabaseField(columnName = ProductItemDao.FIELD_IS_VALID_SKU)
    private boolean validSku = true;

    /**
     * Epoch milliseconds of creation; prediction items are sorted by it.
     */
    @DatabaseField(columnName = ProductItemDao.FIELD_DATE)
    private long productItemDate;

    /**
     * -1 means delivery only.
     */
    private int stock;
    private StockStatus stockStatus = StockStatus.Unchecked;

    public ProductItem() {
        // Default constructor needed for database access.
    }

    public ProductItem(int projectId) {
        this.projectId = projectId;
        productItemDate = System.currentTimeMillis();
    }

    /**
     * Copy of another list's product, for the given project.
     */
    public ProductItem(int projectId, ProductItem product) {
        this(projectId);
        sku = product.sku;
        quantity = product.quantity;
        note = product.note;
        description = product.description;
        validSku = product.validSku;
    }

    /**
     * A web basket line; the product's name becomes the description.
     */
    public ProductItem(int projectId, BasketResponse.TrolleyResponse.ProductResponse basketProduct) {
        this(projectId);
        quantity = basketProduct.getQuantity();
        BasketResponse.TrolleyResponse.ProductResponse.Product product = basketProduct.getProduct();
        if (product != null) {
            sku = product.getSku();
            description = product.getName();
        }
    }

    public static boolean isInputProductCode(String input) {
        return input != null && PRODUCT_CODE_PATTERN.matcher(input).matches();
    }

    public int getId() {
        return id;
    }

    public int getProjectId() {
        return projectId;
    }

    public String getSku() {
        return sku;
    }

    /**
     * A different SKU is valid until a stock check says otherwise.
     */
    public void setSku(String sku) {
        if (sku == null ? this.sku != null : !sku.equals(this.sku)) {
            validSku = true;
        }
        this.sku = sku;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isValidSku() {
        return validSku;
    }

    public void setValidSku(boolean validSku) {
        this.validSku = validSku;
    }

    public int getStock() {
        return stock;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public StockStatus getStockStatus() {
        return stockStatus;
    }

    public void setStockStatus(StockStatus stockStatus) {
        this.stockStatus = stockStatus;
    }

    /**
     * Complete as counted by ProjectModel: a product code with a quantity above 0.
     */
    public boolean isProductComplete() {
        return isInputProductCode(sku) && quantity > 0;
    }

    private boolean isNote() {
        return sku == null || sku.isEmpty();
    }

    /**
     * Products with a SKU are equal when the SKUs are, whatever their list or row, so merged lists
     * sum them. A note is equal only to the same row.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ProductItem)) {
            return false;
        }

        ProductItem other = (ProductItem) o;

        if (isNote() || other.isNote()) {
            return isNote() && other.isNote() && id == other.id;
        }
        return sku.equals(other.sku);
    }

    @Override
    public int hashCode() {
        return isNote() ? id : sku.hashCode();
    }

    @Override
    public String toString() {
        return "ProductItem{" +
                "id=" + id +
                ", projectId=" + projectId +
                ", sku='" + sku + '\'' +
                ", quantity=" + quantity +
                ", note='" + note + '\'' +
                ", description='" + description + '\'' +
                ", validSku=" + validSku +
                ", stock=" + stock +
                ", stockStatus=" + stockStatus +
                '}';
    }
}
