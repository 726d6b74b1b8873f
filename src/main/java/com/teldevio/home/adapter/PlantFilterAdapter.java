/*
 * Feeds a ListView a flattened list of plant categories, where each category takes a block of
 * consecutive rows: the first row is the category title and the rest are its tags. getCount,
 * getItem, getItemViewType and getCategoryItemName each walk the categories in order. They add up
 * each category's item count to turn a flat position into a category and an offset within it.
 * getView then inflates either a title layout or a tag layout, based on that type, and shows the
 * check image for tags found in selectedTags.
 */
package com.teldevio.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.spriteData.Plant;
import com.teldevio.home.spriteData.PlantCategory;
import com.teldevio.home.utils.SpriteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple plants filter adapter implementation.
 * Lists plant categories as titles followed by their tags, marking the selected tags.
 */
public class PlantFilterAdapter extends BaseAdapter {
  Context mContext;
  /**
   * Tags shown with the check image; public, so callers can change the selection, which takes
   * effect the next time getView binds a row.
   */
  public List<Plant.PlantTag> selectedTags;
  private ArrayList<PlantCategory> mListData;
  private LayoutInflater mInflater;

  private static final int TYPE_ITEM = 1;
  private static final int TYPE_CATEGORY_ITEM = 0;

  /**
   * Both lists are copied into new ArrayLists, so later changes to the caller's lists do not reach
   * the adapter, and mListData is non-null once construction succeeds.
   */
  public PlantFilterAdapter(Context context, ArrayList<PlantCategory> mListData, List<Plant.PlantTag> selectedTags) {
    this.selectedTags = new ArrayList<>();
    this.selectedTags.addAll(selectedTags);

    this.mListData = new ArrayList<>();
    this.mListData.addAll(mListData);
    mContext = context;
    mInflater = LayoutInflater.from(mContext);
  }

  @Override
  public int getCount() {
    // No separate rows are added for titles, so each category's item count has to cover its own
    // title row as well as its tags.
    int count = 0;
    if (mListData != null) {
      for (PlantCategory plantCategory : mListData) {
        count += plantCategory.getItemCount();
      }
    }
    return count;
  }

  @Override
  public Object getItem(int position) {
    if (mListData == null || position < 0 || position > getCount()) {
      return null;
    }

    // Example: with counts 3 and 2, position 3 gives offset 3 in the first category (not below 3),
    // so index becomes 3; the second category then gives offset 0, and that category's getItem(0)
    // is returned.
    int index = 0;
    for (PlantCategory plantCategory : mListData) {
      final int numberOfItems = plantCategory.getItemCount();
      final int categoryPosition = position - index;
      if (categoryPosition < numberOfItems) {
        return plantCategory.getItem(categoryPosition);
      }

      index += numberOfItems;
    }
    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public boolean areAllItemsEnabled() {
    // Returning false makes the ListView ask isEnabled for each row, which is how title rows
    // become non-clickable.
    return false;
  }

  @Override
  public boolean isEnabled(int position) {
    return getItemViewType(position) != TYPE_CATEGORY_ITEM;
  }

  @Override
  public int getItemViewType(int position) {
    if (mListData == null || position < 0 || position > getCount()) {
      return 1;
    }

    // A row is a title only when its offset inside some category is exactly 0; with counts 3 and
    // 2, positions 0 and 3 are titles and positions 1, 2 and 4 are tags.
    int index = 0;
    for (PlantCategory plantCategory : mListData) {
      final int numberOfItems = plantCategory.getItemCount();
      final int categoryPosition = position - index;
      if (categoryPosition == 0) {
        return TYPE_CATEGORY_ITEM;
      }

      index += numberOfItems;
    }
    return TYPE_ITEM;
  }

  @Override
  public int getViewTypeCount() {
    // Must match the two values getItemViewType returns, so the ListView recycles title and tag
    // views separately and getView can cast a recycled tag row's view tag to ViewHolder.
    return 2;
  }

  /**
   * Method to get the category item name for a given position in the adapter
   * @param position Position of category item to get
   * @return the category name, or an empty string if no category starts at the position
   */
  private String getCategoryItemName(int position) {
    if (mListData == null || position < 0 || position > getCount()) {
      return "";
    }

    // Same walk as getItemViewType, but returns the name of the category whose block starts
    // exactly at the position.
    int index = 0;
    for (PlantCategory plantCategory : mListData) {
      final int numberOfItems = plantCategory.getItemCount();
      if (position == index) {
        return plantCategory.getmCategoryName();
      }
      index += numberOfItems;
    }
    return "";
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    int type = getItemViewType(position);
    if (type == TYPE_CATEGORY_ITEM) {
      if (convertView == null) {
        // Title rows have no ViewHolder, so the title TextView is looked up on every bind.
        convertView = mInflater.inflate(R.layout.plant_filter_title, null);
      }
      TextView itemView = (TextView) convertView.findViewById(R.id.title);
      itemView.setText(getCategoryItemName(position));
    } else if (type == TYPE_ITEM) {
      ViewHolder holder;
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.item_program_zones_adapter, null);
        holder = new ViewHolder();
        holder.item_programs_zones_text1 = (TextView) convertView.findViewById(R.id.item_program_zones_text1);
        holder.item_programs_zones_image1 = (ImageView) convertView.findViewById(R.id.item_program_zones_image1);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      final Plant.PlantTag tag = (Plant.PlantTag) getItem(position);
      if (tag != null) {
        // Visibility is set both ways because a recycled row may still show the previous tag's
        // check image.
        if (selectedTags.contains(tag)) {
          holder.item_programs_zones_image1.setVisibility(View.VISIBLE);
        } else {
          holder.item_programs_zones_image1.setVisibility(View.GONE);
        }
        // The label is read from a resource array, using the tag's res and index fields.
        holder.item_programs_zones_text1.setText(SpriteUtils.getItemFromArray(mContext, tag.res, tag.index));
      }

    }
    return convertView;
  }

  public class ViewHolder {
    public TextView item_programs_zones_text1;
    public ImageView item_programs_zones_image1;
  }
}
