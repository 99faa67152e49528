/*
 * Declares one call that starts an ActionMode from the given callback.
 */
package com.evvotor.quickshop.app;

import android.view.ActionMode;

public interface ActionModeInterface {

    ActionMode startActionBar(ActionMode.Callback actionModeCallback);

}
