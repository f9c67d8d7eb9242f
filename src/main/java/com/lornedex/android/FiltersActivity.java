/*
 * Lists the filter groups prepared earlier in PhotosManager as grids, remembers the tapped filter,
 * and on Apply asks PhotosManager to transform the current photo with it. Afterwards it returns
 * BACK_TO_PINATEKA_AND_OPEN_LAST_EDITED_PHOTO_RESULT_CODE so the screens below unwind. For new
 * photos a LocationService runs from onCreate to onDestroy and writes each fix into the current
 * photo.
 */
package com.lornedex.android;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornedex.android.common.CallBack;
import com.lornedex.android.common.FiltersAdapter;
import com.lornedex.android.common.LocationService;
import com.lornedex.android.common.LocationService.LocationCallBack;
import com.lornedex.android.entities.Filter;
import com.lornedex.android.entities.FilterGroup;
import com.lornedex.android.entities.Photo;
import com.lornedex.android.entities.PhotosManager;

import java.util.ArrayList;

public class FiltersActivity extends BaseActivity {

	/**
	 * Set by a tap in any group's grid, so it holds the last filter tapped across all groups; null
	 * until a tap.
	 */
	Filter selectedFilter = null;
	LocationService locationService = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.filters);

		Button backButton = (Button) findViewById(R.id.filtersBackButton);
		backButton.setOnClickListener(self.backButtonListener);

		Button pinatekaButton = (Button) findViewById(R.id.filtersPinatekaButton);
		pinatekaButton.setOnClickListener(self.pinatekaButtonListener);

		final Button applyButton = (Button) findViewById(R.id.filtersApplyButton);
		applyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				applyButton.setEnabled(false);
				applyFilter();
			}
		});

		// Start location service only for new photos
		if (PhotosManager.getCurrentPhoto().isNew()) {
			locationService = new LocationService(this,
					new LocationCallBack() {
						@Override
						public void onLocationChanged(Location location) {
							// A successful apply clears a new photo before the service stops
							Photo photo = PhotosManager.getCurrentPhoto();
							if (photo != null) {
								// Updates may arrive while the photo is in use elsewhere, so the
								// write is synchronized on the photo.
								synchronized (photo) {
									photo.setLocation(location);
								}
							}
						}
					});

			locationService.start();
			// Seeds the photo with whatever location the service already has; later fixes replace
			// it through the callback.
			PhotosManager.getCurrentPhoto().setLocation(
					locationService.getLocation());
		}

		ArrayList<FilterGroup> groups = PhotosManager.getFilters();
		showFilterGroups(groups);
	}

	private void showFilterGroups(ArrayList<FilterGroup> groups) {
		LinearLayout filtersView = (LinearLayout) findViewById(R.id.filtersView);
		LayoutInflater layoutInflater = (LayoutInflater) self
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// The adapter's selection is static, so it is cleared before the new grids are built.
		FiltersAdapter.currentSelectedFilter = null;

		for (FilterGroup group : groups) {
			View groupView = layoutInflater.inflate(
					R.layout.filter_group_item, null);
			TextView groupName = (TextView) groupView
					.findViewById(R.id.groupFilterNameText);
			groupName.setText(group.getName());

			GridView grid = (GridView) groupView
					.findViewById(R.id.groupFiltersGridView);

			// First get filter size
			Display display = self.getWindowManager().getDefaultDisplay();

			float size = FiltersAdapter.FILTER_ITEM_DEFAULT_SIZE;
			// display width / 155 is an integer division, so 480 pixels gives 3 columns. Below
			// FiltersAdapter.MIN_COLUMNS_COUNT the count is raised to that minimum and the item
			// size shrunk to fit the width.
			int colCount = (int) Math.ceil(display.getWidth() / 155);
			if (colCount < FiltersAdapter.MIN_COLUMNS_COUNT) {
				colCount = FiltersAdapter.MIN_COLUMNS_COUNT;
				size = (int) Math.ceil(display.getWidth() / colCount - FiltersAdapter.FILTER_ITEM_PADDING);
			}

			// Seven filters in three columns need three rows. The grid height is set to rows times
			// the item size plus 10 pixels, so each group's grid is sized for all its rows.
			int rowCount = (int) Math.ceil((float) group.getFilters().size() / colCount);
			int height = Math.round(rowCount * (size + 10));
			grid.getLayoutParams().height = height;
			grid.setNumColumns(colCount);

			FiltersAdapter adapter = new FiltersAdapter(self,
					group.getFilters(), new OnClickListener() {
						@Override
						public void onClick(View view) {
							selectedFilter = (Filter) view.getTag();
						}
					});

			grid.setAdapter(adapter);
			filtersView.addView(groupView);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (locationService != null) {
			// Stops location updates once the screen goes away, whether or not a filter was
			// applied.
			locationService.stop();
			locationService = null;
		}
	}

	void applyFilter() {
		// The button was disabled on click and is enabled again on failure or with no selection,
		// so repeated taps cannot start a second transform while one runs.
		if (selectedFilter != null) {
			self.showProgress();
			PhotosManager.transformPhotoWithFilter(
					PhotosManager.getCurrentPhoto(), selectedFilter,
					new CallBack<Boolean>() {
						@Override
						public void onSuccess(Boolean result) {
							self.runOnUiThread(new Runnable() {
								public void run() {
									self.hideProgress();
									if (PhotosManager.getCurrentPhoto().isNew()) {
										// Remove photo in case it is new
										PhotosManager.setCurrentPhoto(null);
									}

									FiltersActivity.this.setResult(BaseActivity.BACK_TO_PINATEKA_AND_OPEN_LAST_EDITED_PHOTO_RESULT_CODE);
									FiltersActivity.this.finish();
								}
							});
						}

						@Override
						public void onFail(final String message) {
							self.runOnUiThread(new Runnable() {
								public void run() {
									self.hideProgress();
									self.showError(message);
									findViewById(R.id.filtersApplyButton).setEnabled(true);
								}
							});
						}
					});
		} else {
			findViewById(R.id.filtersApplyButton).setEnabled(true);
		}
	}
}
