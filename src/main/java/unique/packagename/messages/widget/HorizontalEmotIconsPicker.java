/*
 * Shows emoticons as swipeable pages, each page a GridView of icon cells, and reports a tapped
 * emoticon to a SelectionListener. The outer adapter removes emoticons that share an icon
 * resource. onMeasure works out how many columns fit in the width and how many rows a page holds,
 * and forces that height. It then sends the layout values and the page count to the adapter and
 * notifies it. The adapter rebuilds a page only when its column count has changed, and each page's
 * grid adapter shows a fixed-size slice of the icon array.
 */
package unique.packagename.messages.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.netlive.pbx.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.chat.ui.Emoticons;
import l.a.g0.listeners.SelectionListener;

public class HorizontalEmotIconsPicker extends ViewPager {

  /**
   * Created in both constructors, so it is never null once the view exists.
   */
  public EmotIconPagerAdapter iconAdapter;

  public HorizontalEmotIconsPicker(Context context) {
    super(context);
    iconAdapter = new EmotIconPagerAdapter(context);
    setAdapter(iconAdapter);
  }

  /**
   * For example, 50 icons in 8 columns need ceil(50/8) = 7 rows, and half of that rounded up gives
   * 4 rows per page.
   */
  public int getRowCount(int columns) {

    // Half of the rows needed for all icons, rounded up
    int icons = (int) Math.ceil(
        (int) Math.ceil((double) iconAdapter.icons.length / columns) / 2.0);
    return icons;
  }

  /**
   * Clears the listener so a detached picker reports no more selections; after reattaching, a
   * caller must set it again.
   */
  @Override public void onDetachedFromWindow() {
    iconAdapter.listener = null;
    super.onDetachedFromWindow();
  }

  @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);

    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    int gridViewWidth = widthSize;
    int iconWidth = getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_icon_width);
    int iconHeight = getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_icon_height);
    int pading = getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_icon_padding);
    int maxHeight = getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_max_height);
    // Each cell is the icon width plus padding on both sides. For example, a 480 px width with 40
    // px icons and 4 px padding gives 480 / 48 = 10 columns, and Math.max keeps at least one
    // column.
    int columns = Math.max(1, gridViewWidth / (iconWidth + pading * 2));

    int rows = getRowCount(columns);

    int rowHeight = iconHeight + pading * 2;
    // Adds the top and bottom page padding, each twice the icon padding, to the height of all
    // rows. With 3 rows of 48 px that is 144 + 16 = 160 px.
    int rowsHeight = rowHeight * rows + pading * 2 * 2;
    String verbose = String.format("EMOTS maxH:%d H:%d rows : %d iconSize:%d iconPadding:%d",
        maxHeight, rowsHeight, rows, iconHeight, pading);
    common.util.log.Logger.ErrorLogger.verbose(verbose);
    // The parent's height spec is replaced by an exact height, so the pager takes only the
    // computed row height.
    super.onMeasure(widthMeasureSpec,
        MeasureSpec.makeMeasureSpec(rowsHeight, MeasureSpec.EXACTLY));
    iconAdapter.itemsPerPage = rows * columns;
    iconAdapter.columns = columns;
    iconAdapter.iconWidth = iconWidth;
    iconAdapter.iconHeight = iconHeight;
    iconAdapter.padding = pading;
    // Rounds the page count up. For example, 50 icons at 30 per page give 50/30 = 1, the remainder
    // 20 adds a page, so there are 2.
    iconAdapter.count = iconAdapter.icons.length / iconAdapter.itemsPerPage;
    if (iconAdapter.icons.length % iconAdapter.itemsPerPage > 0) {
      iconAdapter.count += 1;
    }
    // Makes the pager call getItemPosition, which drops the pages built for a different column
    // count.
    iconAdapter.notifyDataSetChanged();
  }

  public void setEmotIconPickedListener(SelectionListener listener) {
    this.iconAdapter.listener = listener;
  }

  public HorizontalEmotIconsPicker(Context context, AttributeSet attrs) {
    super(context, attrs);
    iconAdapter = new EmotIconPagerAdapter(context);
    setAdapter(iconAdapter);
  }

  /**
   * The fields below are written by onMeasure before pages are built, and instantiateItem reads
   * them.
   */
  public static class EmotIconPagerAdapter extends PagerAdapter {

    public Context context;
    public SelectionListener listener;
    public Emoticons.Emoticon[] icons;
    public int count, itemsPerPage, columns;
    public int iconWidth, iconHeight, padding;

    /**
     * Keeps only the first emoticon for each iconRes, in the order Emoticons returns them, so
     * aliases that share an image appear once.
     */
    public EmotIconPagerAdapter(Context context) {
      this.context = context;
      Emoticons.Emoticon[] emoticons = Emoticons.getEmoticons();
      HashSet<Integer> hashSet = new HashSet<Integer>();
      List<Emoticons.Emoticon> list = new ArrayList<Emoticons.Emoticon>();
      for (Emoticons.Emoticon e : emoticons) {
        final Integer iconRes = e.iconRes;
        if (!hashSet.contains(iconRes)) {
          hashSet.add(iconRes);
          list.add(e);
        }
      }
      icons = new Emoticons.Emoticon[list.size()];
      list.toArray(icons);
    }

    @Override public int getCount() {
      return count;
    }

    /**
     * instantiateItem returns the GridView itself as the page key, so the key and the view are
     * compared directly.
     */
    @Override public boolean isViewFromObject(View view, Object obj) {
      return view.equals(obj);
    }

    @Override public Object instantiateItem(View container, final int position) {
      GridView gridView = new GridView(context);
      gridView.setLayoutParams(
          new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      gridView.setHorizontalSpacing(0);
      gridView.setVerticalSpacing(0);
      gridView.setNumColumns(columns);
      // The tag records the column count this page was built with; getItemPosition compares it
      // with the current one.
      gridView.setTag(columns);
      gridView.setGravity(Gravity.CENTER);
      gridView.setOnItemClickListener(new IconClickListener());
      int paddingTop =
          context.getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_icon_padding);
      gridView.setPadding(0, paddingTop, 0, 0);
      // Page n starts at icon n * itemsPerPage; for example, page 1 at 30 per page starts at index
      // 30.
      gridView.setAdapter(
          new EmotIconsGridAdapter(context, icons, position * itemsPerPage, itemsPerPage,
              iconWidth, iconHeight, padding));
      ((ViewPager) container).addView(gridView, 0);
      return gridView;
    }

    @Override public void destroyItem(View container, int position, Object object) {
      ((ViewPager) container).removeView((GridView) object);
    }

    /**
     * POSITION_NONE makes the pager destroy this page and build a new one, which happens after a
     * measure changes the column count.
     */
    @Override public int getItemPosition(Object object) {
      Object tag = ((GridView) object).getTag();
      return (tag instanceof Integer && (Integer) tag == columns) ? POSITION_UNCHANGED
          : POSITION_NONE;
    }

    public class IconClickListener implements AdapterView.OnItemClickListener {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The grid's adapter maps the position to its own slice, so the emoticon comes back with
        // the page offset already applied.
        Emoticons.Emoticon icon = (Emoticons.Emoticon) parent.getAdapter().getItem(position);
        if (listener != null) {
          listener.notifySelected(icon);
        }
      }
    }
  }

  /**
   * Shows one page, the slice of the shared icon array that starts at offset and holds at most
   * pageSize items.
   */
  public static class EmotIconsGridAdapter extends BaseAdapter {

    public Context context;
    public Emoticons.Emoticon[] icons;
    public int offset, pageSize, iconHeight, iconWidth, padding;

    public EmotIconsGridAdapter(Context context, Emoticons.Emoticon[] icons, int offset,
        int pageSize, int iconWidth, int iconHeight, int padding) {
      this.icons = icons;
      this.offset = offset;
      this.pageSize = pageSize;
      this.context = context;
      this.padding = padding;
      // The stored cell sizes include padding on both sides; getView sets that same padding on the
      // ImageView, so the image area keeps the configured icon size.
      this.iconWidth = iconWidth + padding * 2;
      this.iconHeight = iconHeight + padding * 2;
    }

    @Override public int getCount() {
      // The last page can be partial. For example, 50 icons at offset 30 with pageSize 30 give
      // min(30, 20) = 20 cells.
      return Math.min(pageSize, icons.length - offset);
    }

    @Override public Object getItem(int position) {
      return icons[offset + position];
    }

    @Override public long getItemId(int position) {
      return 0;
    }

    /**
     * A recycled view gets its layout params, image, scaling and padding set again, so no setting
     * from its earlier icon remains.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {

      ImageView iconView;
      if (convertView != null) {
        iconView = (ImageView) convertView;
      } else {
        iconView = new ImageView(context);
      }
      Emoticons.Emoticon icon = icons[offset + position];

      iconView.setLayoutParams(new AbsListView.LayoutParams(iconWidth, iconHeight));
      iconView.setImageResource(icon.iconRes);
      iconView.setAdjustViewBounds(true);
      iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      iconView.setPadding(padding, padding, padding, padding);

      return iconView;
    }
  }
}
