/*
 * Holds a skin's colour scheme as packed ARGB colour ints, plus an optional image id, and is
 * Serializable so it can be passed as one object. toJson writes each colour as "#AARRGGBB" hex
 * text under fixed keys, and initFromJson reads the same keys back through Color.parseColor, so
 * the colours round-trip between the two. getDefaultSkin builds and returns a separate instance
 * with fixed colours and no image, leaving the receiver unchanged.
 */
package ca.vallania.nee_vo.services.models;

import android.graphics.Color;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Skin implements Serializable {
    /**
     * Every colour field holds the int that Color.parseColor returns, with alpha in the top byte;
     * a six-digit source such as "#EA8012" gets full alpha, giving 0xFFEA8012.
     */
    private int mainColor;
    private int secondaryColor;
    private int buttonColor;
    private int tankColor;
    private int chartLineColor;
    private int textColor;
    private int bannerTextColor;
    /**
     * Null means no image, which is how getDefaultSkin leaves it and how toJson decides to write
     * JSON null.
     */
    private String imageId;

    public int getMainColor() {
        return mainColor;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    public int getButtonColor() {
        return buttonColor;
    }

    public int getTankColor() {
        return tankColor;
    }

    public int getChartLineColor() {
        return chartLineColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getBannerTextColor() {
        return bannerTextColor;
    }

    public void setMainColor(int mainColor) {
        this.mainColor = mainColor;
    }

    public void setSecondaryColor(int secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    public void setButtonColor(int buttonColor) {
        this.buttonColor = buttonColor;
    }

    public void setTankColor(int tankColor) {
        this.tankColor = tankColor;
    }

    public void setChartLineColor(int chartLineColor) {
        this.chartLineColor = chartLineColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setBannerTextColor(int bannerTextColor) {
        this.bannerTextColor = bannerTextColor;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    /**
     * Writes each colour as the "#AARRGGBB" string that initFromJson parses, plus the image id
     * (JSON null when there is none), under the keys that initFromJson reads. If the JSON library
     * rejects a value, this returns null instead of throwing.
     */
    public JSONObject toJson() {
        JSONObject jsonSkin = new JSONObject();
        try {
            // %08X prints the int as eight unsigned hex digits, keeping alpha: 0xFFEA8012 becomes
            // "#FFEA8012" and -1 becomes "#FFFFFFFF", both of which parseColor accepts.
            jsonSkin.put("MainColor", String.format("#%08X", mainColor));
            jsonSkin.put("SecondaryColor", String.format("#%08X", secondaryColor));
            jsonSkin.put("ButtonColor", String.format("#%08X", buttonColor));
            jsonSkin.put("TankColor", String.format("#%08X", tankColor));
            jsonSkin.put("ChartLineColor", String.format("#%08X", chartLineColor));
            jsonSkin.put("TextColor", String.format("#%08X", textColor));
            jsonSkin.put("BannerTextColor", String.format("#%08X", bannerTextColor));
            jsonSkin.put("ImageId", imageId == null ? JSONObject.NULL : imageId);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonSkin;
    }

    /**
     * Fields are overwritten in order, so a missing key (JSONException) or a malformed colour
     * (parseColor's IllegalArgumentException) leaves the earlier fields already replaced and the
     * later ones unchanged.
     */
    public void initFromJson(JSONObject jsonObject) throws JSONException {
        this.mainColor = Color.parseColor(jsonObject.getString("MainColor"));
        this.secondaryColor = Color.parseColor(jsonObject.getString("SecondaryColor"));
        this.buttonColor = Color.parseColor(jsonObject.getString("ButtonColor"));
        this.tankColor = Color.parseColor(jsonObject.getString("TankColor"));
        this.chartLineColor = Color.parseColor(jsonObject.getString("ChartLineColor"));
        this.textColor = Color.parseColor(jsonObject.getString("TextColor"));
        this.bannerTextColor = Color.parseColor(jsonObject.getString("BannerTextColor"));
        this.imageId = jsonObject.getString("ImageId");
    }

    /**
     * The colours are six-digit strings, so each gets full alpha; main, tank, chart line and
     * button share one value.
     */
    public Skin getDefaultSkin() {
        Skin mDefaultSkin = new Skin();

        mDefaultSkin.setMainColor(Color.parseColor("#EA8012"));
        mDefaultSkin.setSecondaryColor(Color.parseColor("#3F4660"));
        mDefaultSkin.setTankColor(Color.parseColor("#EA8012"));
        mDefaultSkin.setTextColor(Color.parseColor("#F0F0F0"));
        mDefaultSkin.setChartLineColor(Color.parseColor("#EA8012"));
        mDefaultSkin.setButtonColor(Color.parseColor("#EA8012"));
        mDefaultSkin.setBannerTextColor(Color.parseColor("#333333"));
        mDefaultSkin.setImageId(null);

        return mDefaultSkin;
    }
}
