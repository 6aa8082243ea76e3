/*
 * Maps each effect type to its Info by using the type as an index into INFOS, so the constants 0
 * to 3 and the table's order must stay in step.
 */
package com.qihoo.livecloud.view.elgcore.effectshader;

/**
 * The quality effects an edit applies, by type, with the name and default intensity that
 * model.QualityEffect takes from them. A default intensity of 0 leaves the picture as it is.
 */
public class QHVCEditQualityEffect {

    public static final int TYPE_BRIGHTNESS = 0;
    public static final int TYPE_CONTRAST = 1;
    public static final int TYPE_SATURATION = 2;
    public static final int TYPE_SHARPNESS = 3;

    private static final Info[] INFOS = {
            new Info("brightness", 0f),
            new Info("contrast", 0f),
            new Info("saturation", 0f),
            new Info("sharpness", 0f),
    };

    /**
     * Null for a type that is not in the table.
     */
    public static Info getInfoByType(int type) {
        // The bounds check makes both negative types and types past the table, such as 4, return
        // null instead of throwing.
        return type >= 0 && type < INFOS.length ? INFOS[type] : null;
    }

    public static class Info {
        public final String name;
        public final float defautIntensity;

        Info(String name, float defautIntensity) {
            this.name = name;
            this.defautIntensity = defautIntensity;
        }
    }
}
