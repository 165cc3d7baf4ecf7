/*
 * Fragment for the music screen. It binds the layout's widgets and sends button taps, seek-bar
 * drags and song-row taps to MusicViewModel. It renders the view model's LiveData: the song list,
 * the play status (current-song highlight, seek-bar range, play/pause icon) and a once-a-second
 * progress value. Mesh requests posted by the view model go to the host activity through
 * OnDashBoardFunction, which the host must implement. onCreateView must build the widgets and
 * adapter before onViewCreated subscribes the observers that use them.
 */
package com.gartalin.eiq.dashboard.music;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartalin.eiq.R;
import com.gartalin.eiq.dashboard.OnDashBoardFunction;
import com.google.android.material.button.MaterialButton;
import com.mivedex.mesh.request.MeshRequest;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MusicFragment extends Fragment
        implements MusicContract.View, View.OnClickListener{

    private RecyclerView songListView;
    private TextView currentTimeTx;
    private SeekBar progressBar;
    private TextView maxTimeTx;
    private ImageButton playBtn;
    private MusicViewModel viewModel;
    private OnDashBoardFunction func;
    /**
     * True only while the user is dragging the seek bar, from touch start to touch stop;
     * updateProgress skips setProgress then, so progress ticks do not pull the thumb away from the
     * finger.
     */
    private boolean pauseUpdateSeekBar = false;
    private SongAdapter adapter;
    /**
     * Kept in a field so onDetach can remove this same instance. It calls func, so it has to be
     * removed before func is cleared.
     */
    private Observer<MeshRequest> requestObserver = request -> func.onRequest(request, false);

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music, container, false);
        view.findViewById(R.id.back_btn).setOnClickListener(this);
        view.findViewById(R.id.setting_btn).setOnClickListener(this);
        songListView = view.findViewById(R.id.song_list_view);
        currentTimeTx = view.findViewById(R.id.current_time_tx);
        progressBar = view.findViewById(R.id.progress_bar);
        maxTimeTx = view.findViewById(R.id.max_time_tx);
        view.findViewById(R.id.previous_btn).setOnClickListener(this);
        playBtn = view.findViewById(R.id.play_btn);
        playBtn.setOnClickListener(this);
        view.findViewById(R.id.next_btn).setOnClickListener(this);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                pauseUpdateSeekBar = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pauseUpdateSeekBar = false;
                viewModel.seekTo(seekBar.getProgress());
            }
        });
        // The adapter has to exist before onViewCreated's observers call setSongs and
        // setCurrentSong.
        adapter = new SongAdapter();
        songListView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        songListView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to this fragment, so it lasts across view recreation, and its onCleared runs only
        // when the fragment is finally destroyed.
        viewModel = ViewModelProviders.of(this).get(MusicViewModel.class);

        // Observed with the view lifecycle, so a recreated view does not add a second set of
        // observers.
        viewModel.getSongsLiveData().observe(getViewLifecycleOwner(), songs -> adapter.setSongs(songs));

        viewModel.getPlayModeLiveData().observe(getViewLifecycleOwner(), playStatus -> {
            Song currentSong = playStatus.getCurrentSong();
            // setCurrentSong returns the song's list index, or -1 when there is no current song or
            // it is not in the list; the list scrolls only for a real index.
            int position = adapter.setCurrentSong(currentSong);
            if (position >= 0) {
                songListView.scrollToPosition(position);
            }
            // A null current song leaves the bar's range and the max-time text unchanged.
            if (currentSong != null) {
                progressBar.setMax((int) currentSong.getDuration());
                // This runs on every play-status update, not only when the song changes, so the
                // bar goes back to 0 until the next progress tick.
                progressBar.setProgress(0);
                maxTimeTx.setText(currentSong.getDurationByHMS());
            }
            // state 0: currently playing
            if (playStatus.getState() == BaseMusicManager.PlayStatus.STATE_PLAYING) {
                playBtn.setImageResource(R.drawable.ic_musicpause);
            } else {
                playBtn.setImageResource(R.drawable.ic_play);
            }
        });

        viewModel.getProgressLiveData().observe(getViewLifecycleOwner(), progress -> {
            // Null or negative values are skipped. The view model seeds 0, so the first value
            // shows 00 : 00.
            if (progress != null && progress >= 0) {
                updateProgress(progress);
                // The time text keeps updating during a drag; only the bar itself is held.
                currentTimeTx.setText(formatHMS(progress));
            }
        });

        // Mesh requests go out through the host activity; func is set in onAttach and cleared in
        // onDetach. Observed until detach, so the request onCleared posts after onStop still goes out.
        viewModel.getRequestLiveData().observeForever(requestObserver);

    }

    /**
     * Formats minutes within the hour and seconds, each padded to two digits, and drops whole
     * hours. For example, 3,725,000 ms gives 125,000 / 60,000 = 2 min and 5,000 / 1,000 = 5 s, so
     * the result is "02 : 05".
     */
    private String formatHMS(long milliseconds) {
        long m = milliseconds % 3600000 / 60000;
        long s = milliseconds % 60000 / 1000;

        String mStr = String.valueOf(m);
        String sStr = String.valueOf(s);

        if (m < 10) {
            mStr = "0" + m;
        }
        if (s < 10) {
            sStr = "0" +s;
        }

        return mStr + " : " + sStr;
    }

    @Override
    public void updateProgress(int progress) {
        if (!pauseUpdateSeekBar) {
            progressBar.setProgress(progress);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_btn:
                viewModel.play();
                break;
            case R.id.next_btn:
                viewModel.next();
                break;
            case R.id.previous_btn:
                viewModel.previous();
                break;
            case R.id.back_btn:
                if (getActivity() != null) {
                    getActivity().finish();
                }
                break;
            case R.id.setting_btn:
                // Playback is paused before control passes to the host's settings screen.
                viewModel.stop();
                func.gotoSetting();
                break;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement OnDashBoardFunction fails here with IllegalStateException
        // at attach time, before any request could reach a null func.
        if (context instanceof OnDashBoardFunction) {
            func = (OnDashBoardFunction)context;
        } else {
            throw new IllegalStateException();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // viewModel is null if the view was never created. The observer was added with
        // observeForever, so it stays subscribed until this call removes it.
        if (viewModel != null) viewModel.getRequestLiveData().removeObserver(requestObserver);
        func = null;
    }

    /**
     * Inner (non-static) class, so its holders can reach viewModel. It keeps the song list and the
     * current song so that row can be highlighted.
     */
    class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {

        private List<Song> songs = new ArrayList<>();
        private Song currentSong;

        void setSongs(List<Song> songs) {
            // The caller's list is stored as given and every row is rebound.
            this.songs = songs;
            notifyDataSetChanged();
        }

        /**
         *
         * @param song
         * @return return position, if not found, return -1
         */
        int setCurrentSong(Song song) {
            // A null song keeps the previous highlight. Rows are rebound only when the song
            // differs by equals from the current one.
            if (song != null && (currentSong == null || !currentSong.equals(song))) {
                currentSong = song;
                notifyDataSetChanged();
            }
            if (currentSong != null) {
                return songs.indexOf(currentSong);
            } else {
                return -1;
            }
        }

        @NonNull
        @Override
        public SongViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song,
                    parent, false);
            return new SongViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull SongViewHolder holder, int position) {
            Song song = songs.get(position);
            holder.songNameTx.setText(song.getTitle());
            // The current song's row gets a blue title and the play-list icon, with its text
            // cleared. Every other row gets a white title, and its button is given the 1-based
            // index text but hidden with GONE.
            if (currentSong != null && currentSong.equals(song)) {
                holder.songNameTx.setTextColor(Color.parseColor("#FF2196F3"));
                holder.indexIcon.setText("");
                holder.indexIcon.setVisibility(View.VISIBLE);
                holder.indexIcon.setIconResource(R.drawable.ic_play_list);
            } else {
                holder.songNameTx.setTextColor(Color.WHITE);
                holder.indexIcon.setIconResource(0);
                holder.indexIcon.setText(String.valueOf(position+1));
                holder.indexIcon.setVisibility(View.GONE);
            }
            // The second line reads "artist-album", built from the song's fields.
            holder.infoTx.setText(String.format("%s-%s",song.artist, song.album));
        }

        @Override
        public int getItemCount() {
            return songs.size();
        }

        /**
         * Holds one row's views; the title and the index button both start playback of that row's
         * song.
         */
        class SongViewHolder extends RecyclerView.ViewHolder {

            TextView songNameTx;
            TextView infoTx;
            MaterialButton indexIcon;

            SongViewHolder(@NonNull View itemView) {
                super(itemView);
                songNameTx = itemView.findViewById(R.id.song_name_tx);
                infoTx = itemView.findViewById(R.id.song_info_tx);
                indexIcon = itemView.findViewById(R.id.index_icon);
                indexIcon.setTextColor(Color.WHITE);

                // getAdapterPosition can be -1 during a layout change; the tap is then ignored.
                itemView.setOnClickListener(v -> {
                    // The position is read at tap time rather than bind time, so the song still
                    // matches the row after the list has changed.
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    viewModel.play(songs.get(pos));
                });
                indexIcon.setOnClickListener(v -> {
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    viewModel.play(songs.get(pos));
                });
            }
        }

    }

}
