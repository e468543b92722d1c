/*
 * Rewrites compiled classes in place so references to old Android support packages point at
 * AndroidX ones. It walks every .class file under the given directory, skips files lacking the old
 * prefix, remaps the rest with ASM using a prefix table, and overwrites each file.
 */
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Build step: material-dialogs 0.9.6.0 and materialprogressbar are compiled against the old
 * Android support library. This maps their class references to the AndroidX classes on the
 * class path, as Android's jetifier does. Usage: java -cp ASM_JARS tools/Jetify.java CLASS_DIR
 */
public class Jetify {
    /**
     * The first matching prefix wins, so the TintTypedArray and AppCompat entries must precede the
     * general v7/widget entry.
     */
    private static final String[][] PACKAGES = {
            {"android/support/annotation/", "androidx/annotation/"},
            {"android/support/v4/content/", "androidx/core/content/"},
            {"android/support/v4/graphics/", "androidx/core/graphics/"},
            {"android/support/v4/view/", "androidx/core/view/"},
            {"android/support/v4/util/", "androidx/collection/"},
            {"android/support/v7/widget/TintTypedArray", "androidx/appcompat/widget/TintTypedArray"},
            {"android/support/v7/widget/AppCompat", "androidx/appcompat/widget/AppCompat"},
            {"android/support/v7/widget/", "androidx/recyclerview/widget/"}};

    public static void main(String[] args) throws Exception {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                for (String[] p : PACKAGES) {
                    // For example, android/support/v4/util/ArrayMap becomes
                    // androidx/collection/ArrayMap.
                    if (name.startsWith(p[0])) return p[1] + name.substring(p[0].length());
                }
                return name;
            }
        };
        try (Stream<Path> files = Files.walk(Paths.get(args[0]))) {
            for (Path path : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                byte[] bytes = Files.readAllBytes(path);
                // ISO-8859-1 turns each byte into one char, so the raw bytes can be searched for
                // the prefix.
                if (!new String(bytes, "ISO-8859-1").contains("android/support/")) continue;
                // Flags 0 recompute no frames or maxima, since renaming leaves the code unchanged.
                ClassWriter writer = new ClassWriter(0);
                new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0);
                Files.write(path, writer.toByteArray());
            }
        }
    }
}
