import java.io.File;

/**
 * Writes the game's resources into the directory given as the first argument (the build passes
 * target/classes, so they end up in the JAR). See shared/resources.md for what each file holds.
 */
public class Generator
{
    public static void main(String[] a)
    {
        // a[0] is required; with no argument this throws before anything is written.
        File out = new File(a[0]);
        out.mkdirs();
        Strings.write(out); // /1, the string table
        Screens.write(out); // /17, the interface screens
        Assets.write(out); // /2, /3, /7 and its PNGs, /16, /26 (Levels)
    }
}
