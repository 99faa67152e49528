/*
 * Builds the contents data for one catalogue on a background job and posts it on the app event
 * bus. onRun loads the catalogue by id and hands it to loadData. loadData copies the catalogue's
 * categories, flattens its section tree into one list of section/page entries, and builds the
 * letters for the section scroller. Any throwable from onRun goes to shouldReRunOnThrowable, which
 * posts a Failure and cancels the job instead of retrying, so listeners receive exactly one of
 * Success or Failure.
 */
package com.evvotor.quickshop.catalogue.pdf.jobs;

import com.birbit.android.jobqueue.RetryConstraint;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.evvotor.quickshop.app.DatabaseHelper;
import com.evvotor.quickshop.app.base.BaseJob;
import com.evvotor.quickshop.catalogue.db.Catalogue;
import com.evvotor.quickshop.catalogue.db.CatalogueCategory;
import com.evvotor.quickshop.catalogue.db.CatalogueSection;
import com.evvotor.quickshop.catalogue.db.CatalogueSectionDao;
import com.evvotor.quickshop.catalogue.db.CatalogueSectionPage;
import com.evvotor.quickshop.catalogue.pdf.CatalogueContentsActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LoadCatalogueContentsJob extends BaseJob {

    private final int catalogueId;

    public LoadCatalogueContentsJob(int catalogueId) {
        this.catalogueId = catalogueId;
    }

    @Override
    public void onRun() throws Throwable {
        DatabaseHelper database = app.getDatabase();
        final BaseDaoImpl<Catalogue, Integer> catalogueDao = database.getCatalogueDao();
        CatalogueSectionDao catalogueSectionDao = database.getCatalogueSectionDao();
        // The loaded catalogue is passed to loadData without a null check, so an unknown id fails
        // inside loadData and ends in the Failure path.
        final Catalogue catalogue = catalogueDao.queryForId(catalogueId);
        Success success = loadData(catalogue, catalogueSectionDao);
        app.getEventBus().post(success);
    }

    private Success loadData(Catalogue catalogue, CatalogueSectionDao catalogueSectionDao) {
        Success result = new Success(catalogue);
        // Categories stay null in the result when the catalogue has none.
        if (catalogue.hasCategories()) {
            final CatalogueCategory[] categories = new CatalogueCategory[catalogue.getCategories().size()];
            result.setCategories(catalogue.getCategories().toArray(categories));
        }
        if (catalogue.hasSections()) {
            List<String> sectionTitles = new ArrayList<>(24);
            try {
                List<CatalogueSection> sections = catalogueSectionDao.queryForSections(catalogue);
                for (CatalogueSection section : sections) {
                    addSection(section, result);
                    // Only top-level sections feed the scroller, and a title is kept once, in
                    // first-seen order.
                    if (section.getParentSection() == null) {
                        String title = section.getSectionTitle();
                        if (!sectionTitles.contains(title)) {
                            sectionTitles.add(title);
                        }
                    }
                }
                // The first character of the last collected title gets one extra entry for the
                // next letter. For example, a last title "Kitchen" gives 'K', so "L" is appended.
                // No letter is added after 'Z'.
                char last = sectionTitles.get(sectionTitles.size() - 1).charAt(0);
                if (last != 'Z') {
                    sectionTitles.add(new String(new char[]{++last}));
                }
                result.setSectionScrollerSections(sectionTitles.toArray(new String[sectionTitles.size()]));
            } catch (SQLException ignore) {
                // On a query error the section list is replaced with null, which drops any entries
                // already added. Consumers must handle a null list, and the scroller array stays
                // null.
                result.setSections(null);
            }
        }
        return result;
    }

    /**
     * Walks the tree depth-first, adding a parent before its subsections. A section with pages
     * adds one entry per page. A section with no pages, or a null page list, adds a single entry
     * of its own.
     */
    private void addSection(CatalogueSection section, Success result) {
        if (section.getPages() != null && !section.getPages().isEmpty()) {
            for (CatalogueSectionPage page : section.getPages()) {
                result.getSections().add(new CatalogueContentsActivity.SectionAndOrPage(section, page));
            }
        } else {
            result.getSections().add(new CatalogueContentsActivity.SectionAndOrPage(section));
        }
        for (CatalogueSection subSection : section.getSubSections()) {
            addSection(subSection, result);
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        app.getEventBus().post(new Failure());
        return RetryConstraint.CANCEL;
    }

    public static class Failure {
    }

    /**
     * Result event, filled by loadData; the setters are package-private so only this job sets
     * them.
     */
    public static class Success {
        private final Catalogue catalogue;
        private CatalogueCategory[] categories;
        private List<CatalogueContentsActivity.SectionAndOrPage> sections;
        private String[] sectionScrollerSections;

        Success(Catalogue catalogue) {
            this.catalogue = catalogue;
            // Starts as an empty list so addSection can append without a null check.
            sections = new LinkedList<>();
        }

        public Catalogue getCatalogue() {
            return catalogue;
        }

        public CatalogueCategory[] getCategories() {
            return categories;
        }

        void setCategories(CatalogueCategory[] categories) {
            this.categories = categories;
        }

        public List<CatalogueContentsActivity.SectionAndOrPage> getSections() {
            return sections;
        }

        void setSections(List<CatalogueContentsActivity.SectionAndOrPage> sections) {
            this.sections = sections;
        }

        public String[] getSectionScrollerSections() {
            return sectionScrollerSections;
        }

        void setSectionScrollerSections(String[] sectionScrollerSections) {
            this.sectionScrollerSections = sectionScrollerSections;
        }
    }
}
