/*
 * Shows one phone album's images and toggles tapped images in selectList. The list is set from
 * outside and shared, so picks persist across albums and across the photo and video pickers.
 */
package com.leo.privacyshare.fragment;

import com.leo.privacyshare.SelectionListener;
import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.data.model.ImageFolder;

import java.util.List;

/**
 * Picks photos of one of the phone's albums into the selection list it shares with the other
 * picker; the host (a SelectionListener) hears of each change.
 */
public class UploadPhotoFragment extends AssetGridFragment {

    public void setSelectList(List<AssetBean> list) {
        selectList = list;
    }

    public void updateClassifyItemsData(ImageFolder album, int startX, int startY) {
        showItems(album.getImages());
        zoomInFrom(startX, startY);
    }

    @Override
    protected void onItemTapped(AssetBean asset) {
        SelectionListener host = (SelectionListener) getActivity();
        // A true result from remove means the image was already picked, so one call both tests
        // membership and unselects it. refreshItems runs before the host is told.
        if (selectList.remove(asset)) {
            refreshItems();
            host.onSelectionRemoved();
        } else {
            selectList.add(asset);
            refreshItems();
            host.onSelectionAdded();
        }
    }
}
