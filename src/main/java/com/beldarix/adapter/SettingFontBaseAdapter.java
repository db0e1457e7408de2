/*
 * Feeds a list view with one row per font, showing the font's full name, a tick when its
 * postscript name equals the selected one, and a download area. getView works out the download
 * state on every bind. Row 0 gets no download area, a font whose file in the font record directory
 * has exactly the expected size is shown as downloaded, and any other font shows a download
 * button. A click on that button goes to the listener along with the row's progress views.
 * setFonts and setSelectedPostscript only store their values, so the caller must call
 * notifyDataSetChanged to redraw.
 */
package com.beldarix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldarix.R;
import com.beldarix.bean.SettingFont;
import com.beldarix.utils.FileUtils;

import java.io.File;
import java.util.List;

/**
 * 字体列表适配器：字体名、选中标记、下载按钮与下载进度
 */
public class SettingFontBaseAdapter extends BaseAdapter {

    /**
     * 点击下载按钮的回调
     */
    public interface LvItemIsClickListener {
        /**
         * Gets the row's background image, icon and info text so the listener can show download
         * progress inside that row; position is the adapter position of the clicked font.
         */
        void onFontDownloadClick(ImageView bgImage, ImageView iconImage, TextView desc, int position);
    }

    private Context context;
    private LayoutInflater inflater;
    private List<SettingFont> fonts;
    /**
     * Postscript name of the font in use; when it is null, no row gets a tick, because
     * equals(null) is false.
     */
    private String selectedPostscript;
    private LvItemIsClickListener clickListener;

    public SettingFontBaseAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setClickListener(LvItemIsClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setFonts(List<SettingFont> fonts) {
        this.fonts = fonts;
    }

    public void setSelectedPostscript(String selectedPostscript) {
        this.selectedPostscript = selectedPostscript;
    }

    @Override
    public int getCount() {
        // With no list set there are zero rows, so getView and getItem are not reached before
        // setFonts.
        return fonts == null ? 0 : fonts.size();
    }

    @Override
    public Object getItem(int position) {
        return fonts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every view below is set on each bind, including a cleared tick and
        // hidden progress text, or a reused row would keep the previous font's state.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.setting_font_item, parent, false);
        }
        SettingFont font = fonts.get(position);
        ((TextView) convertView.findViewById(R.id.font_name)).setText(font.getFullname());
        ImageView select = (ImageView) convertView.findViewById(R.id.page_select);
        if (font.getPostscript() != null && font.getPostscript().equals(selectedPostscript)) {
            select.setImageResource(R.drawable.font_selected);
        } else {
            select.setImageDrawable(null);
        }

        View downloadDiv = convertView.findViewById(R.id.font_download_div);
        View downloadedDiv = convertView.findViewById(R.id.font_downloaded_div);
        final ImageView bgImage = (ImageView) convertView.findViewById(R.id.font_download_bg);
        final ImageView iconImage = (ImageView) convertView.findViewById(R.id.font_download_icon);
        final TextView desc = (TextView) convertView.findViewById(R.id.font_download_info);
        // The listener may have shown progress text and hidden the icon on this recycled row, so
        // both are put back to their idle state.
        desc.setVisibility(View.GONE);
        iconImage.setVisibility(View.VISIBLE);
        // The first entry is treated as the built-in font and shows neither a download button nor
        // a downloaded mark.
        if (position == 0) {    // 系统默认字体，无需下载
            downloadDiv.setVisibility(View.GONE);
            downloadedDiv.setVisibility(View.GONE);
        } else if (new File(FileUtils.getFontRecordDir(context), font.getPostscript()).length() == font.getSize()) {
            downloadDiv.setVisibility(View.GONE);
            downloadedDiv.setVisibility(View.VISIBLE);
        } else {
            downloadDiv.setVisibility(View.VISIBLE);
            downloadedDiv.setVisibility(View.GONE);
            // The listener is set again on each bind so the captured position matches the font
            // this row now shows.
            downloadDiv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onFontDownloadClick(bgImage, iconImage, desc, position);
                    }
                }
            });
        }
        return convertView;
    }
}
