package com.velsavia.freemusidownapp.MusiAppPlayer.adapters;

import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.velsavia.freemusidownapp.MusiAppPlayer.main.PlaybackActivity;
import com.velsavia.freemusidownapp.MusiAppPlayer.utils.MusicUtils;
import com.velsavia.freemusidownapp.R;

/**
 * Pages show album art for the entries of the static PlaybackActivity.queue list.
 */
public class AlbumArtPagerAdapter extends FragmentStatePagerAdapter {

    public AlbumArtPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    // Number of pages: one per song
    @Override
    public int getCount() {
        // A null list gives zero pages rather than throwing.
        return (PlaybackActivity.queue != null) ? PlaybackActivity.queue.size() : 0;
    }

    // Page fragment for the given position
    @Override
    public Fragment getItem(int position) {
        return AlbumArtFragment.newInstance(position);
    }

    // POSITION_NONE makes the pager recreate every page when the data changes
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public static class AlbumArtFragment extends Fragment {

        int index;

        /**
         * The position goes into the arguments bundle so it is still there when the fragment is
         * recreated.
         */
        static AlbumArtFragment newInstance(int position) {
            AlbumArtFragment fragment = new AlbumArtFragment();

            Bundle args = new Bundle();
            args.putInt("song_index", position);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Without arguments, the index falls back to 1.
            index = getArguments() != null ? getArguments().getInt("song_index") : 1;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The song is looked up when the view is built. The index must still be a valid
            // position in PlaybackActivity.queue at that point, or get throws.
            View rootView = inflater.inflate(R.layout.fragment_art_musiplayer, container, false);

            ImageView imgAlbumArt = (ImageView) rootView.findViewById(R.id.imgPagerAlbumArt);

            imgAlbumArt.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Load the album art, with the default image as placeholder
            Glide.with(getActivity())
                    .load(MusicUtils.getAlbumArtUri(PlaybackActivity.queue.get(index).getAlbumId()))
                    .centerCrop()
                    .dontAnimate()
                    .placeholder(R.drawable.default_artoo)
                    .into(imgAlbumArt);

            return rootView;
        }
    }
}
