/*
 * Builds one gallery page from its argument bundle. newInstance stores the asset path, title,
 * caption and caption visibility, and onCreateView reads them back to fill the layout and start an
 * asynchronous Glide load of the photo. The Bundle is kept when the fragment is recreated.
 * setCaptionVisibility therefore writes its flag there as well as to any live view, so every later
 * view starts with it.
 */
package com.velraren.android;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * One page of the photo gallery: a photo from the assets with its title and caption. A long
 * press opens the gallery's context menu.
 */
public class PhotoViewerFragment extends Fragment {

    /**
     * Keys of the argument bundle, shared by newInstance and every reader.
     */
    private static final String ARG_ASSET_PATH = "assetPath";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTIONS_VISIBLE = "captionsVisible";

    /**
     * @param assetPath path of the photo relative to the assets root
     * @param captionHelper shared caption settings (none are read yet)
     */
    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption, boolean captionsVisible, CaptionHelper captionHelper) {
        Bundle args = new Bundle();
        args.putString(ARG_ASSET_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_viewer_fragment, container, false);
        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
        // GONE, unlike INVISIBLE, lets the caption area give up its space to the photo.
        view.findViewById(R.id.photo_caption_layout).setVisibility(args.getBoolean(ARG_CAPTIONS_VISIBLE) ? View.VISIBLE : View.GONE);
        Glide.with(this).load(Uri.parse("file:///android_asset/" + args.getString(ARG_ASSET_PATH))).into((ImageView) view.findViewById(R.id.photo));
        // Makes this fragment the view's context-menu listener, so a long press anywhere on the
        // page calls the fragment's onCreateContextMenu.
        registerForContextMenu(view);
        return view;
    }

    /**
     * Shows or hides the title and caption; the state is kept in the arguments, so a page whose
     * view is made later (or again) starts with it.
     *
     * @param invalidateCache true redraws the page at once
     */
    public void setCaptionVisibility(boolean show, boolean invalidateCache) {
        getArguments().putBoolean(ARG_CAPTIONS_VISIBLE, show);
        // getView is null before onCreateView and after the view is destroyed. The flag saved
        // above then applies to the next view.
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.photo_caption_layout).setVisibility(show ? View.VISIBLE : View.GONE);
            if (invalidateCache)
                view.invalidate();
        }
    }
}
