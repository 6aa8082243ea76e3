/*
 * Draws an external camera texture to the current viewport in one shader pass. The pass first
 * warps the sampling point (eye zoom, cheeks pulled toward the chin) and then smooths and
 * brightens the colour. The four level setters only store floats; _onDraw combines them with the
 * authorisation check and makeUpFlag to decide which effects reach the shader. It also maps the
 * face box from the detection frame into the texture space the shader warps in. getEyesRatio is a
 * static helper whose result the caller passes back as eyeRatio. The program is made in the
 * constructor and lives until onDestroy(), so every call needs the same GL context current.
 */
package com.qihoo.livecloud.hc;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.qihoo.makeup.gpu.QhMakeUpApi;

import java.nio.FloatBuffer;

/**
 * Beauty filter drawing the camera texture: skin softening (an edge-keeping blur), whitening,
 * and, with face points, a slimmer face and bigger eyes. The makeup levels apply only while the
 * makeup library is authorised; otherwise the frame is drawn as it is.
 * <p>
 * Face points are in the detection frame (faceWidth x faceHeight, y down). The eyes, cheeks and
 * chin are placed by the usual face proportions within the box the points span: eyes 38% down
 * and 30% in from each side, cheeks 70% down at the sides, the chin at the bottom middle.
 */
public class HCGPUImageFilterQhSoften {
    /** makeUpFlag bits: 1 soften and whiten, 2 reshape by the face points. */
    private static final int FLAG_SKIN = 1;
    /**
     * Checked with & on its own, so both bits may be set at once.
     */
    private static final int FLAG_SHAPE = 2;
    private static final float EYE_Y = 0.38f;
    /**
     * EYE_X is shared with getEyesRatio, so changing it both moves the eye centres and resizes the
     * eye zoom.
     */
    private static final float EYE_X = 0.3f;
    private static final float CHEEK_Y = 0.7f;
    /**
     * With a 200 px wide face box, the cheek points sit 20 px inside its left and right edges.
     */
    private static final float CHEEK_X = 0.1f;

    /**
     * Positions pass through unchanged, so the caller's vertex array must already be in clip
     * space; texture coordinates are transformed later in sampleAt, after warping.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vCoord = aTextureCoord.xy;\n"
            + "}\n";

    /**
     * zoom scales a point's offset from the centre by 1 - 0.5*s*(1 - q*q). With s = 1 the centre
     * samples half as far out, a 2x magnification, easing to no change at the radius. pull shifts
     * the sample by the cheek-to-chin vector weighted by (1 - d/r) squared, so the image near a
     * cheek moves toward the chin. near gives a neighbour weight of 1 for an equal colour, falling
     * to 0 at a colour distance of 0.25, which keeps edges out of the blur.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "uniform vec2 uTexelSize;\n"
            + "uniform float uSoften;\n"
            + "uniform float uWhite;\n"
            + "uniform float uSlim;\n"
            + "uniform float uBigEye;\n"
            + "uniform float uShape;\n"
            + "uniform vec2 uLeftEye;\n"
            + "uniform vec2 uRightEye;\n"
            + "uniform float uEyeRadius;\n"
            + "uniform vec2 uLeftCheek;\n"
            + "uniform vec2 uRightCheek;\n"
            + "uniform vec2 uChin;\n"
            + "uniform float uSlimRadius;\n"
            + "vec4 sampleAt(vec2 p) {\n"
            + "    return texture2D(sTexture, (uTexMatrix * vec4(p, 0.0, 1.0)).xy);\n"
            + "}\n"
            + "vec2 zoom(vec2 p, vec2 c, float r, float s) {\n"
            + "    float d = distance(p, c);\n"
            + "    if (d >= r) return p;\n"
            + "    float q = d / r;\n"
            + "    return c + (p - c) * (1.0 - 0.5 * s * (1.0 - q * q));\n"
            + "}\n"
            + "vec2 pull(vec2 p, vec2 from, vec2 to, float r, float s) {\n"
            + "    float d = distance(p, from);\n"
            + "    if (d >= r) return p;\n"
            + "    float w = 1.0 - d / r;\n"
            + "    return p - (to - from) * w * w * s;\n"
            + "}\n"
            + "float near(vec3 a, vec3 b) {\n"
            + "    return 1.0 - min(distance(a, b) * 4.0, 1.0);\n"
            + "}\n"
            + "void main() {\n"
            + "    vec2 p = vCoord;\n"
            + "    if (uShape > 0.5) {\n"
            + "        p = zoom(p, uLeftEye, uEyeRadius, uBigEye);\n"
            + "        p = zoom(p, uRightEye, uEyeRadius, uBigEye);\n"
            + "        p = pull(p, uLeftCheek, uChin, uSlimRadius, uSlim * 0.1);\n"
            + "        p = pull(p, uRightCheek, uChin, uSlimRadius, uSlim * 0.1);\n"
            + "    }\n"
            + "    vec4 c = sampleAt(p);\n"
            + "    if (uSoften > 0.0) {\n"
            + "        vec2 o = uTexelSize * 4.0;\n"
            + "        vec3 n1 = sampleAt(p + vec2(o.x, 0.0)).rgb;\n"
            + "        vec3 n2 = sampleAt(p - vec2(o.x, 0.0)).rgb;\n"
            + "        vec3 n3 = sampleAt(p + vec2(0.0, o.y)).rgb;\n"
            + "        vec3 n4 = sampleAt(p - vec2(0.0, o.y)).rgb;\n"
            + "        vec3 n5 = sampleAt(p + o).rgb;\n"
            + "        vec3 n6 = sampleAt(p - o).rgb;\n"
            + "        vec3 n7 = sampleAt(p + vec2(o.x, -o.y)).rgb;\n"
            + "        vec3 n8 = sampleAt(p + vec2(-o.x, o.y)).rgb;\n"
            + "        float w1 = near(n1, c.rgb); float w2 = near(n2, c.rgb);\n"
            + "        float w3 = near(n3, c.rgb); float w4 = near(n4, c.rgb);\n"
            + "        float w5 = near(n5, c.rgb); float w6 = near(n6, c.rgb);\n"
            + "        float w7 = near(n7, c.rgb); float w8 = near(n8, c.rgb);\n"
            + "        vec3 sum = c.rgb + n1 * w1 + n2 * w2 + n3 * w3 + n4 * w4 + n5 * w5 + n6 * w6 + n7 * w7 + n8 * w8;\n"
            + "        float weight = 1.0 + w1 + w2 + w3 + w4 + w5 + w6 + w7 + w8;\n"
            + "        c.rgb = mix(c.rgb, sum / weight, uSoften);\n"
            + "    }\n"
            + "    if (uWhite > 0.0) {\n"
            + "        float k = uWhite * 4.0 + 1.0;\n"
            + "        c.rgb = log(c.rgb * (k - 1.0) + 1.0) / log(k);\n"
            + "    }\n"
            + "    gl_FragColor = c;\n"
            + "}\n";

    private int mProgram;
    /**
     * Attribute and uniform locations are read once here and used for the life of the program.
     */
    private final int maPosition;
    private final int maTextureCoord;
    private final int muTexMatrix;
    private final int muTexelSize;
    private final int muSoften;
    private final int muWhite;
    private final int muSlim;
    private final int muBigEye;
    private final int muShape;
    private final int muLeftEye;
    private final int muRightEye;
    private final int muEyeRadius;
    private final int muLeftCheek;
    private final int muRightCheek;
    private final int muChin;
    private final int muSlimRadius;

    /**
     * mSoftenLevel is the mix factor between a pixel and its blurred value, so 0 leaves it and 1
     * takes the full blur. It and mMeibaiLevel reach the shader only when skin effects are on; the
     * other two only when reshaping is on.
     */
    private float mSoftenLevel;
    private float mMeibaiLevel;
    private float mShouLianLevel;
    private float mDayanLevel;

    /**
     * Needs a current GL context, as the program is compiled here.
     */
    public HCGPUImageFilterQhSoften(Context context) {
        mProgram = HCGlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        maPosition = GLES20.glGetAttribLocation(mProgram, "aPosition");
        maTextureCoord = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        muTexMatrix = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
        muTexelSize = GLES20.glGetUniformLocation(mProgram, "uTexelSize");
        muSoften = GLES20.glGetUniformLocation(mProgram, "uSoften");
        muWhite = GLES20.glGetUniformLocation(mProgram, "uWhite");
        muSlim = GLES20.glGetUniformLocation(mProgram, "uSlim");
        muBigEye = GLES20.glGetUniformLocation(mProgram, "uBigEye");
        muShape = GLES20.glGetUniformLocation(mProgram, "uShape");
        muLeftEye = GLES20.glGetUniformLocation(mProgram, "uLeftEye");
        muRightEye = GLES20.glGetUniformLocation(mProgram, "uRightEye");
        muEyeRadius = GLES20.glGetUniformLocation(mProgram, "uEyeRadius");
        muLeftCheek = GLES20.glGetUniformLocation(mProgram, "uLeftCheek");
        muRightCheek = GLES20.glGetUniformLocation(mProgram, "uRightCheek");
        muChin = GLES20.glGetUniformLocation(mProgram, "uChin");
        muSlimRadius = GLES20.glGetUniformLocation(mProgram, "uSlimRadius");
    }

    public void setSoftenLevel(float level) {
        mSoftenLevel = level;
    }

    /**
     * Whitening strength; 0 turns the step off, because the shader skips it unless uWhite is above
     * 0.
     */
    public void setMeibaiLevel(float level) {
        mMeibaiLevel = level;
    }

    /**
     * Slimming strength; the shader scales it by 0.1, so a level of 1 shifts the image at a cheek
     * point by a tenth of the cheek-to-chin distance.
     */
    public void setShouLianLevel(float level) {
        mShouLianLevel = level;
    }

    /**
     * Eye zoom strength; 1 doubles the size at each eye centre and 0 leaves the eyes as they are.
     */
    public void setDayanLevel(float level) {
        mDayanLevel = level;
    }

    /**
     * Distance between the eyes as a share of the frame width, for points (x0, y0, x1, y1, ...)
     * taken on a frame of the given width; 0 without points.
     */
    public static float getEyesRatio(float[] points, int width) {
        // Returns 0 when there is no point pair or no width. In _onDraw that makes the eye radius
        // 0, and the zoom returns every point unchanged.
        if (points == null || points.length < 4 || width <= 0) {
            return 0f;
        }
        float[] box = box(points);
        // The eyes sit EYE_X in from each side, so they are 1 - 2*EYE_X = 0.4 of the box width
        // apart. A 200 px box on a 720 px frame gives 0.4 * 200 / 720, about 0.111.
        return (1f - 2f * EYE_X) * (box[2] - box[0]) / width;
    }

    /** minX, minY, maxX, maxY of the points. */
    private static float[] box(float[] points) {
        // Starts inverted so the first point sets all four sides.
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        // i + 1 < length leaves out a trailing odd value, so only whole pairs are read.
        for (int i = 0; i + 1 < points.length; i += 2) {
            box[0] = Math.min(box[0], points[i]);
            box[1] = Math.min(box[1], points[i + 1]);
            box[2] = Math.max(box[2], points[i]);
            box[3] = Math.max(box[3], points[i + 1]);
        }
        return box;
    }

    /**
     * Draws the camera texture over the viewport.
     *
     * @param faceWidth   width of the frame the face points were detected on
     * @param faceHeight  height of that frame
     * @param faceAngle   quarter turns (clockwise) from that frame to the drawn one
     * @param faceMirror  1 when the drawn frame is mirrored left to right against that frame
     * @param faceFlip    1 when it is flipped top to bottom
     * @param outWidth    width of the drawn frame
     * @param outHeight   height of the drawn frame
     * @param makeUpFlag  bits: 1 soften and whiten, 2 reshape by the points
     * @param points      face points x0, y0, x1, y1, ... or null
     * @param texMatrix   the camera texture's transform
     * @param eyeRatio    distance between the eyes as a share of the frame width; sizes the eye zoom
     */
    public void _onDraw(int textureId, int faceWidth, int faceHeight, int faceAngle, int faceMirror, int faceFlip,
                        int outWidth, int outHeight, FloatBuffer vertexArray, FloatBuffer texCoordArray,
                        int makeUpFlag, float[] points, float[] texMatrix, float eyeRatio) {
        // Authorisation is asked on every draw; without it both effect groups are off and the
        // frame is drawn unchanged.
        boolean authorised = QhMakeUpApi.isAuthorizeSuccess();
        boolean skin = authorised && (makeUpFlag & FLAG_SKIN) != 0;
        // Reshaping also needs at least one point pair and a positive detection size, because
        // toTex and the slim radius divide by faceWidth and faceHeight.
        boolean shape = authorised && (makeUpFlag & FLAG_SHAPE) != 0 && points != null && points.length >= 4
                && faceWidth > 0 && faceHeight > 0;

        // The program must be in use before its uniforms are set, since glUniform writes to the
        // current program.
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Unit 0 matches sTexture, whose sampler uniform is never set and so keeps its default of
        // 0.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniformMatrix4fv(muTexMatrix, 1, false, texMatrix, 0);
        // One output pixel as a texture step, with a size of at least 1 to avoid dividing by 0.
        // The soften pass samples 4 steps away, so on a 720 px wide output its neighbours sit
        // 4/720 apart.
        GLES20.glUniform2f(muTexelSize, 1f / Math.max(outWidth, 1), 1f / Math.max(outHeight, 1));
        GLES20.glUniform1f(muSoften, skin ? mSoftenLevel : 0f);
        // Whitening maps c to log(c*(k-1)+1)/log(k) with k = 4*level + 1. This keeps 0 and 1 fixed
        // and lifts mid tones: a level of 1 gives k = 5 and turns 0.5 into about 0.68.
        GLES20.glUniform1f(muWhite, skin ? mMeibaiLevel : 0f);
        // When this is 0, the shape uniforms below are not set on this draw; the shader reads them
        // only when uShape exceeds 0.5.
        GLES20.glUniform1f(muShape, shape ? 1f : 0f);
        if (shape) {
            float[] box = box(points);
            float faceW = box[2] - box[0];
            float faceH = box[3] - box[1];
            // Eye, cheek and chin points are placed in detection pixels and only then mapped, so
            // the box proportions are taken in the detection frame whatever the rotation.
            float[] leftEye = toTex(box[0] + EYE_X * faceW, box[1] + EYE_Y * faceH, faceWidth, faceHeight,
                    faceAngle, faceMirror, faceFlip);
            float[] rightEye = toTex(box[2] - EYE_X * faceW, box[1] + EYE_Y * faceH, faceWidth, faceHeight,
                    faceAngle, faceMirror, faceFlip);
            float[] leftCheek = toTex(box[0] + CHEEK_X * faceW, box[1] + CHEEK_Y * faceH, faceWidth, faceHeight,
                    faceAngle, faceMirror, faceFlip);
            float[] rightCheek = toTex(box[2] - CHEEK_X * faceW, box[1] + CHEEK_Y * faceH, faceWidth, faceHeight,
                    faceAngle, faceMirror, faceFlip);
            float[] chin = toTex(box[0] + faceW / 2f, box[3], faceWidth, faceHeight, faceAngle, faceMirror, faceFlip);
            GLES20.glUniform1f(muSlim, mShouLianLevel);
            GLES20.glUniform1f(muBigEye, mDayanLevel);
            GLES20.glUniform2f(muLeftEye, leftEye[0], leftEye[1]);
            GLES20.glUniform2f(muRightEye, rightEye[0], rightEye[1]);
            // The radius is half the eye distance, so each zoom circle reaches the midpoint
            // between the eyes; an eyeRatio of 0.111 gives 0.056.
            GLES20.glUniform1f(muEyeRadius, eyeRatio / 2f);
            GLES20.glUniform2f(muLeftCheek, leftCheek[0], leftCheek[1]);
            GLES20.glUniform2f(muRightCheek, rightCheek[0], rightCheek[1]);
            GLES20.glUniform2f(muChin, chin[0], chin[1]);
            // Half the box width as a share of the detection width; a 200 px box on 720 gives
            // about 0.139.
            GLES20.glUniform1f(muSlimRadius, faceW / faceWidth / 2f);
        }
        GLES20.glEnableVertexAttribArray(maPosition);
        // Two floats per vertex, 8 bytes apart, drawn as a 4-vertex strip, so both arrays need
        // four xy pairs.
        GLES20.glVertexAttribPointer(maPosition, 2, GLES20.GL_FLOAT, false, 8, vertexArray);
        GLES20.glEnableVertexAttribArray(maTextureCoord);
        GLES20.glVertexAttribPointer(maTextureCoord, 2, GLES20.GL_FLOAT, false, 8, texCoordArray);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Attributes, texture and program are unbound after the draw, so other users of the
        // context start without them.
        GLES20.glDisableVertexAttribArray(maPosition);
        GLES20.glDisableVertexAttribArray(maTextureCoord);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
        HCGlUtil.checkGlError("QhSoften draw");
    }

    /** A point of the detection frame (y down) as a texture coordinate of the drawn frame (y up). */
    private static float[] toTex(float x, float y, int width, int height, int angle, int mirror, int flip) {
        // Normalises to 0..1, then turns a quarter at a time, each turn mapping (u, v) to (1 - v,
        // u). A point (360, 320) on 720x1280 is (0.5, 0.25); one turn gives (0.75, 0.5).
        float u = x / width;
        float v = y / height;
        // angle & 3 keeps the count in 0..3, so 4 turns are none and -1 counts as 3.
        for (int i = 0; i < (angle & 3); i++) {
            float t = u;
            u = 1f - v;
            v = t;
        }
        // Mirror and flip apply after the rotation, along the drawn frame's axes.
        if (mirror == 1) {
            u = 1f - u;
        }
        if (flip == 1) {
            v = 1f - v;
        }
        // v is inverted last because the detection frame runs y down and texture coordinates run y
        // up; with no turn, (0.5, 0.25) is returned as (0.5, 0.75).
        return new float[]{u, 1f - v};
    }

    public void onDestroy() {
        // Resetting to 0 makes a second call do nothing.
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
    }
}
