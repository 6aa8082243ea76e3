package stubs.subtitle;

import android.opengl.GLES20;

import com.qihoo.videocloud.subtitle.QHVCSubtitleProducer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the native subtitle library (libsubtitle), which is not in this repository. create
 * parses the SRT file it is given (it fails, with 0, when that file or the font config can't be
 * read or holds no cue); getTextureByTime answers the cue shown at that time as a texture named by
 * glGenTextures, kept while the same cue stays, or -1 between cues. No text is rasterised: the
 * texture's text is kept instead (lastText).
 */
@Implements(QHVCSubtitleProducer.class)
public class ShadowQHVCSubtitleProducer {
    private static final Pattern TIME = Pattern.compile(
            "(\\d+):(\\d+):(\\d+)[,.](\\d+)\\s*-->\\s*(\\d+):(\\d+):(\\d+)[,.](\\d+)");
    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, Subtitles> sOpen = new ConcurrentHashMap<>();
    /** the text of the texture handed out last, null after -1 */
    public static volatile String lastText;

    public static void reset() {
        sOpen.clear();
        lastText = null;
    }

    private static final class Subtitles {
        final List<long[]> times = new ArrayList<>();
        final List<String> texts = new ArrayList<>();
        int shown = -1;
        int texture = -1;
    }

    @Implementation
    protected long create(String srcfile, String fontconfigFile, int scaleW, int scaleH, int cacheNum) {
        Subtitles subtitles = new Subtitles();
        try {
            if (!new File(fontconfigFile).canRead()) {
                return 0;
            }
            String text = new String(Files.readAllBytes(new File(srcfile).toPath()), StandardCharsets.UTF_8);
            for (String block : text.replace("\r", "").split("\n\\s*\n")) {
                String[] lines = block.trim().split("\n");
                for (int i = 0; i < lines.length; i++) {
                    Matcher m = TIME.matcher(lines[i]);
                    if (m.find()) {
                        subtitles.times.add(new long[]{ms(m, 1), ms(m, 5)});
                        StringBuilder cue = new StringBuilder();
                        for (int j = i + 1; j < lines.length; j++) {
                            cue.append(j > i + 1 ? "\n" : "").append(lines[j]);
                        }
                        subtitles.texts.add(cue.toString());
                        break;
                    }
                }
            }
        } catch (IOException e) {
            return 0;
        }
        if (subtitles.times.isEmpty()) {
            return 0;
        }
        long handle = sNextHandle.getAndIncrement();
        sOpen.put(handle, subtitles);
        return handle;
    }

    private static long ms(Matcher m, int group) {
        return ((Long.parseLong(m.group(group)) * 60 + Long.parseLong(m.group(group + 1))) * 60
                + Long.parseLong(m.group(group + 2))) * 1000 + Long.parseLong(m.group(group + 3));
    }

    @Implementation
    protected int getTextureByTime(long handle, long timestamp) {
        Subtitles subtitles = sOpen.get(handle);
        if (subtitles == null) {
            return -1;
        }
        int cue = -1;
        for (int i = 0; i < subtitles.times.size() && cue < 0; i++) {
            long[] time = subtitles.times.get(i);
            if (timestamp >= time[0] && timestamp < time[1]) {
                cue = i;
            }
        }
        if (cue != subtitles.shown) {
            subtitles.shown = cue;
            int[] texture = {-1};
            if (cue >= 0) {
                GLES20.glGenTextures(1, texture, 0);
            }
            subtitles.texture = texture[0];
        }
        lastText = cue >= 0 ? subtitles.texts.get(cue) : null;
        return subtitles.texture;
    }

    @Implementation
    protected int destory(long handle) {
        return sOpen.remove(handle) != null ? 0 : -1;
    }
}
