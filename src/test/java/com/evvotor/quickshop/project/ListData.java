package com.evvotor.quickshop.project;

import com.evvotor.quickshop.Screens;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvotor.quickshop.app.EvvotorApplication;
import com.evvotor.quickshop.catalogue.db.Catalogue;
import com.evvotor.quickshop.catalogue.db.CatalogueSku;
import com.evvotor.quickshop.product.db.ProductItem;
import com.evvotor.quickshop.project.db.ProjectItem;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Lists, items and a downloaded catalogue's SKUs put in place through the app's own DAOs. */
final class ListData {
    private ListData() {
    }

    static EvvotorApplication app() {
        return (EvvotorApplication) RuntimeEnvironment.getApplication();
    }

    /** The database helper outlives one test's application, so each test starts from empty tables. */
    static void clear() throws Exception {
        // The install's list downloads are let end first (the catalogue list drops rows that the
        // server doesn't list), so they can't overwrite or delete rows a test writes.
        Screens.waitFor(() -> {
            try {
                return app().getDatabase().getCatalogueDao().countOf() >= 2
                        && Screens.jobs(app(), com.evvotor.quickshop.app.base.JobQueueName.Network) == 0;
            } catch (java.sql.SQLException e) {
                return false;
            }
        });
        ConnectionSource source = app().getDatabase().getConnectionSource();
        for (Class<?> table : new Class<?>[] {ProjectItem.class, ProductItem.class, CatalogueSku.class, Catalogue.class}) {
            TableUtils.createTableIfNotExists(source, table);
            TableUtils.clearTable(source, table);
        }
    }

    /** A list with its items: codes with quantities, or notes given as text with quantity 0. */
    static ProjectItem list(String name, Object... codesAndQuantities) throws Exception {
        ProjectItem list = new ProjectItem(name);
        app().getDatabase().getProjectItemDao().create(list);
        for (int i = 0; i < codesAndQuantities.length; i += 2) {
            ProductItem item = new ProductItem(list.getId());
            String text = (String) codesAndQuantities[i];
            if (ProductItem.isInputProductCode(text)) {
                item.setSku(text);
            } else {
                item.setNote(text);
            }
            item.setQuantity((Integer) codesAndQuantities[i + 1]);
            app().getDatabase().getProductItemDao().create(item);
        }
        Thread.sleep(3); // lists are ordered by their modified time
        return list;
    }

    /** The main catalogue (id 1) as a download leaves it: rows of code, page, description. */
    static Catalogue catalogue(Object... codesPagesDescriptions) throws Exception {
        Catalogue catalogue = new Catalogue(1);
        catalogue.setMain(true);
        app().getDatabase().getCatalogueDao().createOrUpdate(catalogue);
        for (int i = 0; i < codesPagesDescriptions.length; i += 3) {
            app().getDatabase().getCatalogueSkuDao().create(new CatalogueSku(catalogue,
                    (String) codesPagesDescriptions[i], (Integer) codesPagesDescriptions[i + 1],
                    (String) codesPagesDescriptions[i + 2]));
        }
        return catalogue;
    }

    static List<ProductItem> items(int listId) {
        return db(() -> app().getDatabase().getProductItemDao().queryForListId(listId));
    }

    static ProductItem item(int listId, String code) {
        return items(listId).stream().filter(i -> i.getSku().equals(code)).findFirst().orElse(null);
    }

    static ProjectItem named(String name) {
        return db(() -> app().getDatabase().getProjectItemDao().queryForEq("name", name)).stream()
                .findFirst().orElse(null);
    }

    static <T> T db(Callable<T> query) {
        try {
            return query.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The texts a person sees under a view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
