/*
 * Hosts the PDF catalogue reader. The companion's createIntent overloads put a catalogue id, and
 * optionally a page number, into the intent as extras. onCreate passes both into a single
 * CatalogueFragment placed over the content view. The activity also lets that fragment start a
 * framework ActionMode through startActionBar, and reports a fixed analytics page type and name.
 */
package com.evvotor.quickshop.catalogue.pdf

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ActionMode
import com.evvotor.quickshop.app.ActionModeInterface
import com.evvotor.quickshop.app.SFScreenType
import com.evvotor.quickshop.app.base.BaseActivity
import com.evvotor.quickshop.catalogue.db.Catalogue

class CatalogueActivity : BaseActivity(), ActionModeInterface {

	override fun startActionBar(mActionModeCallback: ActionMode.Callback): ActionMode? {
		return startActionMode(mActionModeCallback)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		val fm = supportFragmentManager
		// Reuses a fragment already tagged TAG_CATALOGUE, which a recreated activity has restored
		// and added; otherwise builds one from the intent extras, each of which is -1 when absent.
		val fragment = fm.findFragmentByTag(TAG_CATALOGUE) ?: CatalogueFragment.newInstance(
				intent.getIntExtra(EXTRA_CATALOGUE_ID, -1),
				intent.getIntExtra(EXTRA_PAGE_ID, -1)
		)

		// Stops here when the tagged fragment is already attached, so a recreated activity never
		// stacks a second copy over android.R.id.content.
		if (fragment.isAdded) return
		val ft = fm.beginTransaction()
		ft.add(android.R.id.content, fragment, TAG_CATALOGUE)
		ft.commit()
	}

	override fun getAnalyticsPageType(): SFScreenType {
		return SFScreenType.CATALOGUE_PAGE
	}

	override fun getAnalyticsPageName(): String {
		return "Catalogue Open"
	}

	companion object {
		private val TAG_CATALOGUE = "Catalogue"

		/**
		 * These extra keys are shared with CatalogueFragment, which reuses them as its argument
		 * keys.
		 */
		internal val EXTRA_CATALOGUE_ID = "CatalogueId"
		internal val EXTRA_PAGE_ID = "PageId"

		@JvmStatic
		fun createIntent(context: Context, catalogue: Catalogue): Intent {
			return createIntent(context, catalogue.id)
		}

		@JvmStatic
		fun createIntent(context: Context, catalogueId: Int): Intent {
			val intent = Intent(context, CatalogueActivity::class.java)
			intent.putExtra(EXTRA_CATALOGUE_ID, catalogueId)
			return intent
		}

		@JvmStatic
		fun createIntent(context: Context, catalogue: Catalogue, pageIndex: Int): Intent {
			return createIntent(context, catalogue.id, pageIndex)
		}

		/**
		 * The page extra is read as a 1-based number, because the fragment subtracts one before
		 * opening the viewer: pageIndex 3 opens page index 2.
		 */
		@JvmStatic
		fun createIntent(context: Context, catalogueId: Int, pageIndex: Int): Intent {
			val intent = createIntent(context, catalogueId)
			intent.putExtra(EXTRA_PAGE_ID, pageIndex)
			return intent
		}
	}
}
