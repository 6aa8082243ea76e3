/*
 * Describes one quality effect by type, intensity and name, taking the name and default intensity
 * from QHVCEditQualityEffect's per-type info. The one-argument constructor and setType both reset
 * intensity to that type's default, so callers must set intensity after the type.
 */
package com.qihoo.videocloud.model;

import com.qihoo.livecloud.view.elgcore.effectshader.QHVCEditQualityEffect;

public class QualityEffect {
    private String mName;
    private int mType;
    private float mIntensity;

    /**
     * Keeps the given intensity but still looks up the name, dereferencing the lookup result
     * directly.
     */
    public QualityEffect(int type, float intensity) {
        mType = type;
        mIntensity = intensity;
        mName = QHVCEditQualityEffect.getInfoByType(mType).name;
    }

    public QualityEffect(int type) {
        mType = type;
        mIntensity = QHVCEditQualityEffect.getInfoByType(mType).defautIntensity;
        mName = QHVCEditQualityEffect.getInfoByType(mType).name;
    }

    /**
     * Leaves name null and type and intensity zero; no lookup runs until setType.
     */
    public QualityEffect() {
    }

    public String getName() {
        return mName;
    }

    public int getType() {
        return mType;
    }

    /**
     * Overwrites any intensity set earlier with the new type's default.
     */
    public void setType(int type) {
        this.mType = type;
        mIntensity = QHVCEditQualityEffect.getInfoByType(type).defautIntensity;
        mName = QHVCEditQualityEffect.getInfoByType(type).name;
    }

    public float getIntensity() {
        return mIntensity;
    }

    /**
     * Only intensity changes; name and type keep their values.
     */
    public void setIntensity(float intensity) {
        this.mIntensity = intensity;
    }

    @Override
    public String toString() {
        return "QualityEffect{" +
                "mName='" + mName + '\'' +
                ", mType=" + mType +
                ", mIntensity=" + mIntensity +
                '}';
    }
}
