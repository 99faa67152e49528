/*
 * Maps one row of the Project table through ORMLite: a generated id, a name, a formatted creation
 * date string and a last-modified time in milliseconds. The named constructor stamps the date and
 * time for a new project, and updateModifiedTimeStamp refreshes the time, as DeleteProductJob does
 * after removing a product.
 */
package com.evvotor.quickshop.project.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.evvotor.quickshop.app.EvvotorApplication;

import java.util.Calendar;

@DatabaseTable(tableName = "Project")
public class ProjectItem {

    /**
     * Assigned by the database when the row is created, so a new object holds 0 until then.
     */
    @DatabaseField(generatedId = true, columnName = "id", index = true)
    private int id;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "date")
    private String date;

    @DatabaseField(columnName = "ModifiedTime")
    private Long modifiedTimeStamp;

    /**
     * ORMLite uses this to build objects when reading rows, filling the fields from the columns.
     */
    public ProjectItem() {
    }

    public ProjectItem(String name) {
        this.name = name;
        date = EvvotorApplication.getCurrentDateFormatted();
        updateModifiedTimeStamp();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public Long getModifiedTimeStamp() {
        return modifiedTimeStamp;
    }

    public void updateModifiedTimeStamp() {
        Calendar cal = Calendar.getInstance();
        // Milliseconds since the epoch at the moment of the call.
        modifiedTimeStamp = cal.getTimeInMillis();
    }

    @Override
    public String toString() {
        return "ProjectItem{" + "id="
               + id
               + ", name='"
               + name
               + '\''
               + ", date='"
               + date
               + '\''
               + ", modifiedTimeStamp="
               + modifiedTimeStamp
               + '}';
    }
}
