package unnamed;

/**
 * Obfuscated library type; LogTags takes its simple name as a log tag.
 */
public class w0 {
}
