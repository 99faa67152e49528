/*
 * Maps one downloadable catalogue row with ORMLite: the remote URLs of its PDF and of its
 * category, SKU and index data, plus version numbers, size, audience and download state. The State
 * enum and the helpers that test it report download status. getLocalFile turns each URL into a
 * path under a "catalogues" folder in app-private storage, so deleteFiles can later find and
 * remove the four files. Categories, sections and SKUs are ORMLite foreign collections filled from
 * rows that point back at this catalogue, and equals and hashCode use the id alone.
 */
package com.evvotor.quickshop.catalogue.db;

import android.content.Context;
import android.os.Build;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.evvotor.quickshop.R;
import com.evvotor.quickshop.app.FilenameUtils;

import java.io.File;

@DatabaseTable(tableName = CatalogueDao.TABLE_NAME)
public class Catalogue {

    /**
     * Download lifecycle of a catalogue; each value carries the string resource used to show that
     * state to the user.
     */
    public enum State {
        NotDownloaded(R.string.catalogue_state_not_downloaded),
        Downloading(R.string.catalogue_state_download_waiting),
        Downloaded(R.string.catalogue_state_downloaded);

        private final int stringId;

        State(int stringId) {
            this.stringId = stringId;
        }

        public int getStringId() {
            return stringId;
        }

    }

    /**
     * Primary key supplied by the caller rather than generated, so a catalogue keeps the id it was
     * given; equals, hashCode and CatalogueDao.deleteOthers all match on it.
     */
    @DatabaseField(columnName = CatalogueDao.FIELD_ID, id = true, index = true)
    private int id;

    @DatabaseField(columnName = CatalogueDao.FIELD_NAME)
    private String name;

    @DatabaseField(columnName = CatalogueDao.FIELD_FILE)
    private String file;

    @DatabaseField(columnName = CatalogueDao.FIELD_THUMBNAIL)
    private String thumbnail;

    @DatabaseField(columnName = CatalogueDao.FIELD_CATEGORY_DATA)
    private String categoryDataUrl;

    @DatabaseField(columnName = CatalogueDao.FIELD_SKU_DATA)
    private String skuDataUrl;

    @DatabaseField(columnName = CatalogueDao.FIELD_INDEX_DATA)
    private String indexDataUrl;

    /**
     * Marks the featured catalogue; CatalogueDao sorts on this column descending so a main
     * catalogue comes before the rest.
     */
    @DatabaseField(columnName = CatalogueDao.FIELD_MAIN)
    private boolean main;

    /**
     * Version offered by the source, which isLocalVersionOutdated compares against localVersion.
     */
    @DatabaseField(columnName = CatalogueDao.FIELD_VERSION)
    private int version;

    /**
     * Version held on the device, null when none is stored. CatalogueDao.deleteOthers keeps rows
     * with a value here and only stamps removedDate on them, while it deletes absent rows where
     * this is null.
     */
    @DatabaseField(columnName = CatalogueDao.FIELD_LOCAL_VERSION)
    private Integer localVersion;


    @DatabaseField(columnName = CatalogueDao.FIELD_SIZE)
    private long size;

    @DatabaseField(columnName = CatalogueDao.FIELD_DESCRIPTION)
    private String description;

    @DatabaseField(columnName = CatalogueDao.FIELD_STATE)
    private State state;

    /**
     * Null for catalogues meant for everyone; otherwise the audience code that CatalogueDao maps
     * from the user type, 0 or 1.
     */
    @DatabaseField(columnName = CatalogueDao.FIELD_TARGET_AUDIENCE)
    private Integer targetAudience;

    /**
     * Epoch milliseconds set by CatalogueDao.deleteOthers when a catalogue with a local copy is no
     * longer listed; a non-null value moves the catalogue from the current list to the old list.
     */
    @DatabaseField(columnName = CatalogueDao.FIELD_REMOVED_DATE)
    private Long removedDate;

    /**
     * Ordered by the generated category id.
     */
    @ForeignCollectionField(orderColumnName = CatalogueCategoryDao.FIELD_ID)
    private ForeignCollection<CatalogueCategory> categories;

    /**
     * Holds every section row that points at this catalogue, ordered by name; nested subsections
     * are included because each of them also carries its catalogue.
     */
    @ForeignCollectionField(orderColumnName = CatalogueSectionDao.FIELD_NAME)
    private ForeignCollection<CatalogueSection> sections;

    @ForeignCollectionField
    private ForeignCollection<CatalogueSku> skus;

    public Catalogue() {
        // Default constructor needed for database access.
    }

    /**
     * Starts a new catalogue as NotDownloaded; the no-argument constructor leaves state null.
     */
    public Catalogue(int id) {
        this.id = id;
        this.state = State.NotDownloaded;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getCategoryDataUrl() {
        return categoryDataUrl;
    }

    public void setCategoryDataUrl(String categoryDataUrl) {
        this.categoryDataUrl = categoryDataUrl;
    }

    public String getSkuDataUrl() {
        return skuDataUrl;
    }

    public void setSkuDataUrl(String skuDataUrl) {
        this.skuDataUrl = skuDataUrl;
    }

    public String getIndexDataUrl() {
        return indexDataUrl;
    }

    public void setIndexDataUrl(String indexDataUrl) {
        this.indexDataUrl = indexDataUrl;
    }

    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setLocalVersion(Integer localVersion) {
        this.localVersion = localVersion;
    }

    public void setRemovedDate(Long removedDate) {
        this.removedDate = removedDate;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Integer getTargetAudience() {
        return targetAudience;
    }

    public void setTargetAudience(Integer targetAudience) {
        this.targetAudience = targetAudience;
    }

    /**
     * True for any state other than NotDownloaded, including the null state left by the
     * no-argument constructor.
     */
    public boolean isDownloadedOrDownloading() {
        return !State.NotDownloaded.equals(state);
    }

    public boolean isDownloaded() {
        return State.Downloaded.equals(state);
    }

    public boolean isDownloading() {
        return State.Downloading.equals(state);
    }

    public ForeignCollection<CatalogueCategory> getCategories() {
        return categories;
    }

    /**
     * The collections are null on an instance that was not loaded through its DAO, so both checks
     * test for null before asking whether the collection is empty.
     */
    public boolean hasCategories() {
        return categories != null && !categories.isEmpty();
    }

    public boolean hasSections() {
        return sections != null && !sections.isEmpty();
    }

    public ForeignCollection<CatalogueSku> getSkus() {
        return skus;
    }

    public File getLocalPDFFile(Context context) {
        return getLocalFile(context, file);
    }

    public File getLocalCategoryFile(Context context) {
        return getLocalFile(context, categoryDataUrl);
    }

    public File getLocalSKUFile(Context context) {
        return getLocalFile(context, skuDataUrl);
    }

    public File getLocalIndexFile(Context context) {
        return getLocalFile(context, indexDataUrl);
    }

    /**
     * On Lollipop and later, files go under the no-backup directory, which Android leaves out of
     * automatic backup; older versions use the ordinary files directory. The name is rebuilt from
     * the base name and extension of the URL, so two URLs in different folders that share a file
     * name map to the same local file.
     */
    private File getLocalFile(Context context, String fileUrl) {

        File baseNoBackupDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            baseNoBackupDir = context.getNoBackupFilesDir();
        } else {
            baseNoBackupDir = context.getFilesDir();
        }

        String localFileName = FilenameUtils.getBaseName(fileUrl) + "." + FilenameUtils.getExtension(fileUrl);
        File localCatalogueDir = new File(baseNoBackupDir, "catalogues");
        return new File(localCatalogueDir, localFileName);
    }

    /**
     * Each of the four files is deleted on its own, so a missing one does not stop the others.
     */
    public void deleteFiles(Context context) {
        deleteFile(getLocalPDFFile(context));
        deleteFile(getLocalCategoryFile(context));
        deleteFile(getLocalSKUFile(context));
        deleteFile(getLocalIndexFile(context));
    }

    /**
     * A file that does not exist is skipped. If deletion fails, the file is queued for removal
     * when the JVM exits instead of raising an error.
     */
    private void deleteFile(File file) {
        if (file.exists()) {
            if (!file.delete()) {
                file.deleteOnExit();
            }
        }
    }

    /**
     * Equality uses only the id, which matches hashCode, so separately loaded copies of the same
     * row compare equal in lists and sets.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Catalogue)) {
            return false;
        }
        Catalogue other = (Catalogue) o;
        return this.id == other.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * True only when a local version exists and is lower than the source version. For example,
     * localVersion 3 with version 5 is outdated, while a null localVersion never is.
     */
    public boolean isLocalVersionOutdated() {

        return localVersion != null && localVersion < this.version;
    }


    /**
     * Leaves out localVersion, targetAudience and removedDate.
     */
    @Override
    public String toString() {
        return "Catalogue{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", file='" + file + '\'' +
                ", thumbnail='" + thumbnail + '\'' +
                ", categoryDataUrl='" + categoryDataUrl + '\'' +
                ", skuDataUrl='" + skuDataUrl + '\'' +
                ", indexDataUrl='" + indexDataUrl + '\'' +
                ", main=" + main +
                ", version=" + version +
                ", size=" + size +
                ", description='" + description + '\'' +
                ", state=" + state +
                ", categories=" + categories +
                ", sections=" + sections +
                ", skus=" + skus +
                '}';
    }
}
