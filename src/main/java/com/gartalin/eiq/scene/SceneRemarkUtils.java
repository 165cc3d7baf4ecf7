/*
 * Maps scene ids and image names to Android resources. sceneImg holds 16 drawable ids. getImgRes
 * turns a stored name such as scener_img05 into its resource, and getImg turns an index back into
 * that name; both fall back to the first image. sceneTx gives one label resource per scene id,
 * which getDefaultName uses and whose length sets the adapter's count of user ids.
 */
package com.gartalin.eiq.scene;

import android.content.Context;
import android.text.TextUtils;

import com.gartalin.eiq.R;

public class SceneRemarkUtils {

    /**
     * Index i holds image scener_img(i+1). The adapter uses indices 0 to 3 for empty default
     * slots.
     */
    private static int[] sceneImg = {R.mipmap.scener_img01, R.mipmap.scener_img02, R.mipmap.scener_img03
            , R.mipmap.scener_img04, R.mipmap.scener_img05, R.mipmap.scener_img06, R.mipmap.scener_img07, R.mipmap.scener_img08
            , R.mipmap.scener_img09, R.mipmap.scener_img10, R.mipmap.scener_img11, R.mipmap.scener_img12, R.mipmap.scener_img13
            , R.mipmap.scener_img14, R.mipmap.scener_img15, R.mipmap.scener_img16};

    /**
     * Returns the shared array itself, so a write by any caller changes what every caller sees.
     */
    public static int[] getSceneImg() {
        return sceneImg;
    }


    /**
     * A null or empty name returns sceneImg[0] here. Any name not listed falls to default, which
     * shares the first case, so it also gives sceneImg[0].
     */
    public static int getImgRes(String imageNamed) {
        if (TextUtils.isEmpty(imageNamed)) {
            return sceneImg[0];
        }
        switch (imageNamed) {
            default:
            case "scener_img01":
                return sceneImg[0];
            case "scener_img02":
                return sceneImg[1];
            case "scener_img03":
                return sceneImg[2];
            case "scener_img04":
                return sceneImg[3];
            case "scener_img05":
                return sceneImg[4];
            case "scener_img06":
                return sceneImg[5];

            case "scener_img07":
                return sceneImg[6];
            case "scener_img08":
                return sceneImg[7];
            case "scener_img09":
                return sceneImg[8];
            case "scener_img10":
                return sceneImg[9];
            case "scener_img11":
                return sceneImg[10];
            case "scener_img12":
                return sceneImg[11];
            case "scener_img13":
                return sceneImg[12];
            case "scener_img14":
                return sceneImg[13];
            case "scener_img15":
                return sceneImg[14];
            case "scener_img16":
                return sceneImg[15];
        }

    }

    /**
     * Entries 0 to 11 give the generic scene label for user ids 1 to 12; entries 12 to 15 give the
     * four default names for ids 13 to 16.
     */
    public static int[] sceneTx = {
            R.string.scene, R.string.scene, R.string.scene, R.string.scene, R.string.scene, R.string.scene
            , R.string.scene, R.string.scene, R.string.scene, R.string.scene, R.string.scene, R.string.scene
            , R.string.scene_default_name1, R.string.scene_default_name2, R.string.scene_default_name3, R.string.scene_default_name4};

    /**
     * Maps id n to sceneTx[n - 1]; for example, id 14 gives scene_default_name2. Ids outside 1 to
     * 16 give an empty string.
     */
    public static String getDefaultName(Context context, int sceneId) {
        return sceneId > 0 && sceneId <= 16 ? context.getString(sceneTx[sceneId - 1]) : "";
    }

    /**
     * Inverse of getImgRes: index 2 gives scener_img03, and any index outside 0 to 15 gives
     * scener_img01.
     */
    public static String getImg(int index) {
        switch (index) {
            default:
            case 0:
                return "scener_img01";
            case 1:
                return "scener_img02";
            case 2:
                return "scener_img03";
            case 3:
                return "scener_img04";
            case 4:
                return "scener_img05";
            case 5:
                return "scener_img06";

            case 6:
                return "scener_img07";
            case 7:
                return "scener_img08";
            case 8:
                return "scener_img09";
            case 9:
                return "scener_img10";
            case 10:
                return "scener_img11";
            case 11:
                return "scener_img12";
            case 12:
                return "scener_img13";
            case 13:
                return "scener_img14";
            case 14:
                return "scener_img15";
            case 15:
                return "scener_img16";
        }
    }

}
