/*
 * Shows the current user's saved collections in a four-column grid, pictures or colors as the
 * isPicture extra chooses. The grid is fed only by the DAO's LiveData. Adding a picture runs
 * storage permission request, bottom menu, gallery or camera, onActivityResult, then postResult
 * inserting a row; removing runs through edit mode, where MyAdapter records ticked items, then a
 * DAO delete. Neither path touches the adapter list, so the grid changes when the LiveData next
 * emits. picPath is the state shared between openTakePhoto and onActivityResult.
 */
package com.gartalin.eiq.collection;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.R;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.dao.CollectionDao;
import com.gartalin.eiq.database.entity.MyCollection;
import com.gartalin.eiq.dialog.BottomMenuDialog;
import com.gartalin.eiq.utils.GridSpacingItemDecoration;
import com.gartalin.eiq.utils.UITools;
import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class CollectionActivity extends AppCompatActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    /**
     * onActivityResult tells a gallery pick from a camera capture by these codes; they only need
     * to differ from each other.
     */
    private static final int PHOTO_REQUEST_GALLERY = 123;// 相册选取
    private static final int TAKE_PHOTO = 321;//拍照

    private MaterialButton addBtn;
    private MaterialButton removeBtn;
    private ImageButton editBtn;
    private LinearLayout linearLayout;
    private RecyclerView collectListView;

    LiveData<List<MyCollection>>   collectLiveData;
    CollectionDao collectionDao;
    MyAdapter      adapter;

    /**
     * sdPath is the external storage root; picPath is the full file path the camera is told to
     * write to, later stored as the entry's url.
     */
    private String sdPath;
    private String picPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);
        // Defaults to false, so an intent without the extra opens the color view with the add
        // button hidden.
        boolean isPicture = getIntent().getBooleanExtra("isPicture", false);
        // A capture under way survives the activity being rebuilt while the camera is in front.
        picPath = savedInstanceState != null ? savedInstanceState.getString("picPath") : null;
        adapter = new MyAdapter();

        findViewById(R.id.back_btn).setOnClickListener(this);
        ((TextView)findViewById(R.id.title_tx)).setText(isPicture ? R.string.txt_picture : R.string.txt_color);

        editBtn = findViewById(R.id.edit_btn);
        editBtn.setOnClickListener(this);

        addBtn = findViewById(R.id.add_btn);
        addBtn.setOnClickListener(this);

        removeBtn = findViewById(R.id.remove_btn);
        removeBtn.setOnClickListener(this);
        addBtn.setVisibility(isPicture ? View.VISIBLE : View.GONE);

        linearLayout = findViewById(R.id.linearLayout);
        collectListView = findViewById(R.id.collect_list_view);

        collectionDao = AppDatabase.getInstance(this).getCollectionDao();
        // Both queries are keyed by the current user's uid, so getCurrentUser must return a user
        // before this screen opens or .uid throws.
        if (isPicture) {
            collectLiveData = collectionDao.queryPicture(DataRepository.getInstance().getCurrentUser().uid);
        } else {
            collectLiveData = collectionDao.queryRGBYW(DataRepository.getInstance().getCurrentUser().uid);
        }

        // The 4 columns here match the 4 given to the decoration and the w / 4 cell sizing in
        // MyViewHolder; changing one alone makes spacing and cell size disagree.
        collectListView.setLayoutManager(new GridLayoutManager(this, 4));
        collectListView.addItemDecoration(new GridSpacingItemDecoration(this, 4, 4, true));
        collectListView.setAdapter(adapter);
        // Each emission replaces the adapter's list wholesale; the observer is bound to this
        // activity's lifecycle, so it stops delivering once the activity is destroyed.
        collectLiveData.observe(this, collections -> adapter.setCollections(collections));
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("picPath", picPath);
    }

    public static void start(Context context, boolean isPicture) {
        Intent intent = new Intent(context, CollectionActivity.class);
        intent.putExtra("isPicture", isPicture);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.edit_btn:
                // setCheckedMode flips the mode and returns the new state, which picks the icon
                // and whether linearLayout is shown.
                boolean checkedMode = adapter.setCheckedMode();
                editBtn.setImageResource(checkedMode ? R.drawable.ic_exit_edit : R.drawable.ic_edit_mode);
                linearLayout.setVisibility(checkedMode ? View.VISIBLE : View.GONE);
                break;
            case R.id.add_btn:
                // Asks for both storage permissions with request code 300; if they are already
                // held, EasyPermissions reports straight to onPermissionsGranted, so the menu
                // opens with no system prompt.
                EasyPermissions.requestPermissions(this, getString(R.string.hint_need_location_permission), 300, permissions);
                break;
            case R.id.remove_btn:
                // delete takes an array, so the ticked list is copied into one of the same size;
                // an empty selection yields a zero-length array.
                List<MyCollection> checkedCollections = adapter.getCheckedCollections();
                MyCollection[] collections = new MyCollection[checkedCollections.size()];
                checkedCollections.toArray(collections);

                AppDatabase.getInstance(v.getContext()).getCollectionDao().delete(collections);
                // Leaves edit mode after deleting: with the mode on, the toggle returns false,
                // which hides linearLayout and restores the edit icon.
                boolean isEdit = adapter.setCheckedMode();
                editBtn.setImageResource(isEdit ? R.drawable.ic_exit_edit : R.drawable.ic_edit_mode);
                linearLayout.setVisibility(isEdit ? View.VISIBLE : View.GONE);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the system result to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    String permissions[] = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Built on the first grant and reused, so later grants show the same dialog with the same
     * listener; menuItems only matters that first time.
     */
    BottomMenuDialog menuDialog;

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        ArrayList<String> menuItems = new ArrayList<>();
        menuItems.add(getString(R.string.txt_upload_from_album));
        menuItems.add(getString(R.string.take_photo));

        if (menuDialog == null) {
            menuDialog = BottomMenuDialog.newInstance(getString(R.string.select_picture_from), menuItems);
            menuDialog.setOnMenuListener(new BottomMenuDialog.OnMenuListener() {
                @Override
                public void onItemClick(Dialog dialog, String text, int position) {
                    // Position 0 is the album item added first above; any other position, here
                    // only the second item, opens the camera.
                    if (position == 0) {
                        gallery();
                    } else {
                        openTakePhoto();
                    }
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
        }

        menuDialog.show(getSupportFragmentManager(), "");
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // A plain denial does nothing, so the user can tap add again; only a denial marked
        // permanent leads to the app settings screen, the one place the permission can still be
        // granted.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    public void gallery() {
        // ACTION_PICK on the images collection returns a content Uri in the result intent, which
        // onActivityResult turns back into a file path.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
    }

    /**
     * 使用系统自带的相机应用，来获取图片
     */
    private void openTakePhoto() {
        // Without mounted external storage there is nowhere to put picPath, so the user gets a
        // toast and the camera is never started.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // 激活相机
            sdPath = Environment.getExternalStorageDirectory().getPath();
            // The millisecond timestamp gives every capture its own file name. picPath must stay
            // set until onActivityResult reads it; the saved instance state keeps it.
            picPath = sdPath + "/" + System.currentTimeMillis() + "temp1.png";
            // 设置系统照相机拍摄结束后图片的保存路径
            if (Build.VERSION.SDK_INT < 24) {
                // Before API 24 a file Uri can be handed to the camera directly; from 24 on,
                // passing a file Uri to another app throws FileUriExposedException, hence the
                // MediaStore route below.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(picPath)));
            } else {
                // Inserting a MediaStore row whose DATA column is picPath yields a content Uri for
                // that path that the camera app can be given as its output.
                ContentValues contentValues = new ContentValues(1);
                contentValues.put(MediaStore.Images.Media.DATA, new File(picPath).getAbsolutePath());
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }
            startActivityForResult(intent, TAKE_PHOTO); // 启动相机应用程序
        } else {
            Toast.makeText(this, getString(R.string.invalid_sdcard), Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For a gallery pick the result intent is required, because the chosen image's Uri comes
        // back in it.
        if (resultCode == Activity.RESULT_OK && data != null && requestCode == PHOTO_REQUEST_GALLERY) {
            Uri uri = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            // Resolves the picked Uri to a file path through the DATA column; a null cursor means
            // nothing is stored.
            Cursor cursor = this.getContentResolver().query(uri, filePathColumn, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                String imgPath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                cursor.close();
                postResult(imgPath);
            }
        }

        // Not checked against null data because, with EXTRA_OUTPUT set, the camera may return no
        // intent; the image location is picPath, set before launch.
        if (requestCode == TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            postResult(picPath);
        }

        // Closes the source menu after any activity result, success or cancel.
        if (menuDialog!=null) {
            menuDialog.dismiss();
        }
    }

    /**
     * Stores a picture entry for the current user with the file path as url; the grid shows it
     * once the LiveData emits, and Glide loads it from that path.
     */
    private void postResult(final String path){
        MyCollection collection = new MyCollection();
        collection.uid  = DataRepository.getInstance().getCurrentUser().uid;
        collection.type = MyCollection.TYPE_PIC;
        collection.url  = path;
        AppDatabase.getInstance(this).getCollectionDao().insert(collection);
    }

    /**
     * 收藏列表Adapter
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        /**
         * isCheckMode gates both the tick icons and item taps; checkedCollections holds the
         * entries ticked while in check mode.
         */
        boolean isCheckMode = false;
        List<MyCollection> collections = new ArrayList<>();
        List<MyCollection> checkedCollections = new ArrayList<>();

        /**
         * The list from the LiveData is kept as given, not copied, and notifyDataSetChanged
         * rebinds every cell.
         */
        void setCollections(List<MyCollection> collections) {
            this.collections = collections;
            notifyDataSetChanged();
        }

        boolean setCheckedMode() {
            isCheckMode = !isCheckMode;
            notifyDataSetChanged();
            return isCheckMode;
        }

        public List<MyCollection> getCheckedCollections() {
            return checkedCollections;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_collection, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            MyCollection collection = collections.get(position);
            switch (collection.type) {
                case MyCollection.TYPE_PIC:
                    Glide.with(holder.itemView.getContext()).load(collection.url).centerCrop().into(holder.icon);
                    break;
                case MyCollection.TYPE_YW:
                case MyCollection.TYPE_SINGLE_LIGHT:
                    // Hue is fixed at 45; value is (w + y) / 255 and saturation is w / (y + w), or
                    // 0 when both are 0 to avoid dividing by zero. The 1f factors force float
                    // division: for y = 100 and w = 50, value is 150/255 ≈ 0.59 and saturation
                    // 50/150 ≈ 0.33, where integer division would give 0.
                    float[] hsv = new float[]{45, 1, 1};
                    hsv[2] = (collection.w + collection.y) * 1f / 255f;
                    hsv[1] = (collection.y + collection.w) > 0 ? (collection.w * 1f) / (collection.y + collection.w) : 0 ; //饱和度
                    holder.icon.setBackgroundColor(Color.HSVToColor(hsv));
                    break;
                default:
                    // Any other type stores a ready color int in color and uses it as is.
                    holder.icon.setBackgroundColor(collection.color);
                    break;
            }
            holder.checkIcon.setVisibility(isCheckMode ? View.VISIBLE : View.GONE);
            // List.contains compares by MyCollection.equals, so that method decides whether a
            // rebound cell shows as ticked.
            boolean checked = checkedCollections.contains(collection);
            holder.checkIcon.setImageResource(checked ? R.drawable.ic_checked : R.drawable.ic_uncheck);
        }

        @Override
        public int getItemCount() {
            return collections.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            ImageView checkIcon;

            MyViewHolder(@NonNull View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.icon);
                checkIcon = itemView.findViewById(R.id.check_icon);

                // Cell size is the screen width less 20dp, split over 4 columns; for a 1080px
                // screen where dp2px(20) gives 60, each icon is 1020 / 4 = 255px square.
                int w = UITools.getScreenWidth(itemView.getContext()) - UITools.dp2px(itemView.getContext(), 20);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w / 4, w / 4);
                icon.setLayoutParams(params);
                itemView.setOnClickListener(v -> {
                    // Outside check mode a tap does nothing.
                    if (!isCheckMode) return;
                    // NO_POSITION while the list is being updated, before the next layout.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    MyCollection collection = collections.get(getAdapterPosition());
                    // Toggles membership and updates only this cell's tick icon in place, without
                    // notifying the adapter.
                    if (checkedCollections.contains(collection)) {
                        checkedCollections.remove(collection);
                        checkIcon.setImageResource(R.drawable.ic_uncheck);
                    } else {
                        checkedCollections.add(collection);
                        checkIcon.setImageResource(R.drawable.ic_checked);
                    }
                });
            }
        }
    }
}
