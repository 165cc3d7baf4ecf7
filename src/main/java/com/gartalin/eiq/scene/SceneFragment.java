/*
 * Hosts the scene grid. It builds a two-column list around SceneAdapter, observes the current
 * user's scenes from the database and hands each emission to the adapter after a short delay. A
 * presenter bound to the view lifecycle handles pull-to-refresh syncing and drives the refresh
 * spinner through the SceneContact.View callbacks. The add button asks the adapter for the lowest
 * free user id and opens the editor only when one exists.
 */
package com.gartalin.eiq.scene;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.R;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.entity.MyScene;
import com.gartalin.eiq.index.NavigationActivity;
import com.gartalin.eiq.scene.edit.EditSceneActivity;
import com.gartalin.eiq.scene.mvp.SceneContact;
import com.gartalin.eiq.scene.mvp.ScenePresenter;
import com.gartalin.eiq.utils.GridSpacingItemDecoration;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class SceneFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, SceneContact.View {
    private SwipeRefreshLayout refreshLayout;
    private ScenePresenter presenter;
    private SceneAdapter sceneAdapter;
    /**
     * Pending delayed update of the adapter. It is replaced on each database emission and
     * cancelled when the view is destroyed.
     */
    private Disposable disposable;

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scene, container, false);
        view.findViewById(R.id.add_scene_btn).setOnClickListener((v) -> {
            // The adapter is created further down in this method, before any tap can run this
            // lambda. getNewSceneId returns 0 once ids 1 to 12 are all taken, and the tap then
            // does nothing.
            int id = sceneAdapter.getNewSceneId();
            if (id > 0) {
                EditSceneActivity.start(v.getContext(), id);

            }
        });
        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this);

        RecyclerView rv = view.findViewById(R.id.scene_list_view);
        sceneAdapter = new SceneAdapter();
        rv.setHasFixedSize(true);
        // 设置为2列
        rv.setLayoutManager(new GridLayoutManager(view.getContext(), 2));
        rv.addItemDecoration(new GridSpacingItemDecoration(view.getContext(), 2, 8, true));
        rv.setAdapter(sceneAdapter);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter = new ScenePresenter(this, true);
        // Tied to the view's lifecycle, so a recreated view does not add another presenter.
        getViewLifecycleOwner().getLifecycle().addObserver(presenter);

        // The query is scoped to the current user's uid, and the observer is tied to the view
        // lifecycle, so emissions stop reaching this fragment once its view is destroyed.
        AppDatabase.getInstance(view.getContext()).getSceneDao()
                .ldQueryScenes(DataRepository.getInstance().getCurrentUser().uid).observe(getViewLifecycleOwner(),
                (scenes) -> setScenesViewSlowly(scenes));
    }

    /**
     * Cancels any pending update and schedules a new one 500 ms later on the main thread, so a
     * burst of emissions within that window applies only the last list. Both the success and the
     * error callbacks apply the captured items.
     */
    private void setScenesViewSlowly(List<MyScene> items) {
        stopSetScenesTask();
        disposable = Observable.just(items).delay(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((myScenes) -> sceneAdapter.setScenes(items), (error) -> sceneAdapter.setScenes(items));
    }

    private void stopSetScenesTask() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling here keeps a queued delayed update from reaching the adapter after the view
        // is gone.
        stopSetScenesTask();
    }

    @Override
    public void onRefresh() {
        presenter.syncScenes();
    }

    @Override
    public Context getViewContext() {
        return getContext();
    }

    @Override
    public void showProgressView() {
        // Switches the spinner on only when it is not already running, so a repeated call leaves
        // it unchanged.
        if (refreshLayout != null && !refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void hideProgressView(boolean showResult, boolean isSuccess, String msg) {
        // The result flags and message are not used; the spinner is just stopped if it is running.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void goHomePage() {
        NavigationActivity.start(getContext());
    }

}
