/*
 * Hosts one fragment, supplied by a subclass, inside a shared modal layout that can show a
 * toolbar. onCreate sets the layout and binds the toolbar. Only on first creation does it commit
 * the fragment from getModalFragment into the container under FRAGMENT_TAG and pass it the Bundle
 * from getArguments. Subclasses steer it through three protected hooks, and both the up button and
 * the back press close the activity.
 */
package com.evvotor.quickshop.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evvotor.quickshop.R;
import com.evvotor.quickshop.app.base.BaseActivity;

public abstract class ModalAppCompatActivity extends BaseActivity {
	protected String FRAGMENT_TAG = "ModalFragment";

	@BindView(R.id.toolbar) protected Toolbar toolbar;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modal_activity);

		// Must run after setContentView, because the binding looks the toolbar up among the
		// window's views and throws if it is not there yet.
		ButterKnife.bind(this);

		if (hasToolbar()) {
			setSupportActionBar(getToolbar());
			setHomeAsUpEnabled();
		} else {
			toolbar.setVisibility(View.GONE);
		}

		// After recreation the fragment manager has already restored the fragment with its state.
		if (savedInstanceState != null) {
			return;
		}

		Fragment modalFragment = getModalFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.container, modalFragment, FRAGMENT_TAG);
		fragmentTransaction.commit();

		//setup initial arguments
		Bundle args = getArguments();
		// The default getArguments returns null, so the fragment keeps whatever arguments
		// getModalFragment gave it unless a subclass overrides the hook.
		if (args != null) {
			modalFragment.setArguments(args);
		}
	}

	protected abstract Fragment getModalFragment();

	protected Bundle getArguments() {
		return null;
	}

	protected boolean hasToolbar() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.modal_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.no_change, R.anim.fade_out_animation);
	}

	protected Toolbar getToolbar(){
		return toolbar;
	}
}
