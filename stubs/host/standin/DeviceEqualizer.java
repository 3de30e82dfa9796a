/*
 * Stand-in for the device's equalizer effect (host, not app): Robolectric's Equalizer knows only its
 * band and preset counts and answers nothing else. This one has five bands with their centre
 * frequencies, a level range of -15 dB to +15 dB and three presets; using a preset sets the bands to
 * that preset's levels. Installed with @Config(shadows = ...).
 */
package standin;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;

@Implements(Equalizer.class)
public class DeviceEqualizer extends ShadowEqualizer {
    /**
     * The centre frequencies are fixed here and are given in milliHertz, the unit
     * Equalizer.getCenterFreq reports, so the first band is 60 Hz; a device reports whatever its
     * effect engine has.
     */
    private static final int[] CENTER_FREQUENCIES = {60000, 230000, 910000, 3600000, 14000000};
    private static final String[] PRESETS = {"Normal", "Rock", "Jazz"};
    private static final short[][] PRESET_LEVELS = {{0, 0, 0, 0, 0}, {500, 300, -100, 300, 500}, {400, 200, -200, 200, 500}};

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        ByteBuffer key = parameter.duplicate().order(ByteOrder.nativeOrder());
        int argument = key.capacity() >= 8 ? key.getInt(4) : 0;
        switch (key.getInt(0)) {
            case Equalizer.PARAM_LEVEL_RANGE:
                return Optional.of(ByteBuffer.wrap(AudioEffect.concatArrays(AudioEffect.shortToByteArray((short) -1500), AudioEffect.shortToByteArray((short) 1500))));
            case Equalizer.PARAM_BAND_LEVEL:
            case Equalizer.PARAM_CURRENT_PRESET:
                return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) 0)));
            case Equalizer.PARAM_CENTER_FREQ:
                return Optional.of(ByteBuffer.wrap(AudioEffect.intToByteArray(CENTER_FREQUENCIES[argument])));
            case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) PRESETS.length)));
            case Equalizer.PARAM_GET_PRESET_NAME:
                // The preset name is padded to the 32-byte buffer that Equalizer reads preset
                // names from, so a name of that length or longer is cut at 32 bytes.
                return Optional.of(ByteBuffer.wrap(Arrays.copyOf(PRESETS[argument].getBytes(StandardCharsets.ISO_8859_1), 32)));
            default:
                return super.getDefaultParameter(parameter);
        }
    }

    @Override
    @Implementation
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        int status = super.native_setParameter(psize, param, vsize, value);
        if (psize == 4 && AudioEffect.byteArrayToInt(param) == Equalizer.PARAM_CURRENT_PRESET) {
            short[] levels = PRESET_LEVELS[AudioEffect.byteArrayToShort(value)];
            for (int band = 0; band < levels.length; band++) {
                byte[] bandParam = AudioEffect.concatArrays(AudioEffect.intToByteArray(Equalizer.PARAM_BAND_LEVEL), AudioEffect.intToByteArray(band));
                super.native_setParameter(8, bandParam, 2, AudioEffect.shortToByteArray(levels[band]));
            }
        }
        return status;
    }
}
