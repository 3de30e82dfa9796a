/*
 * Stand-in for the device's charset lookup (host, not app): Android finds a charset by its name or
 * alias compared loosely, as ICU does (case, '-', '_' and spaces aside), so "UTF_8" names UTF-8
 * there; the JVM under Robolectric compares exactly. Registered as a charset provider through
 * src/test/resources/META-INF/services.
 */
package standin;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

public class LooseCharsets extends CharsetProvider {
    @Override
    public Iterator<Charset> charsets() {
        // Listing no charsets keeps this provider out of Charset.availableCharsets, which
        // charsetForName itself walks, so a lookup never reaches back into this provider.
        return Collections.emptyIterator();
    }

    @Override
    public Charset charsetForName(String name) {
        String loose = loose(name);
        for (Charset charset : Charset.availableCharsets().values()) {
            if (loose(charset.name()).equals(loose)) {
                return charset;
            }
            for (String alias : charset.aliases()) {
                if (loose(alias).equals(loose)) {
                    return charset;
                }
            }
        }
        return null;
    }

    private static String loose(String name) {
        return name.replaceAll("[-_ ]", "").toLowerCase(Locale.ROOT);
    }
}
