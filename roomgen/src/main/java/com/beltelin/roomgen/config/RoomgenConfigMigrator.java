/*
 * Refreshes the server TOML config when the mod version changes, keeping every user value and
 * adding only the sections and keys from the bundled defaults that the user file lacks.
 * applyIfNeeded compares the jar's implementation version with a stamp file in the config
 * directory and returns early when they match and the config exists. Otherwise it writes the
 * defaults as a fresh file, or backs up the user file, parses both into a line-based TOML model,
 * merges, and rewrites only when something was added. The stamp is rewritten on every path except
 * an IOException, so a failed refresh is tried again on the next call.
 */
package com.beltelin.roomgen.config;

import com.beltelin.roomgen.BeltelinRoomgen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.Logger;

public final class RoomgenConfigMigrator {
    private static final String CONFIG_FILE = "beltelin_roomgen-server.toml";
    private static final String VERSION_FILE = "beltelin_roomgen.version";
    private static final String DEFAULTS_RESOURCE = "defaultconfigs/" + CONFIG_FILE;

    private RoomgenConfigMigrator() {
    }

    public static void applyIfNeeded(Logger logger) {
        String currentVersion = readModVersion();
        Path configDir = FMLPaths.CONFIGDIR.get();
        Path configPath = configDir.resolve(CONFIG_FILE);
        Path versionPath = configDir.resolve(VERSION_FILE);
        String storedVersion = readStoredVersion(versionPath);

        // A matching version alone is not enough: a deleted config file forces the refresh path so
        // that the defaults get written again.
        if (currentVersion.equals(storedVersion) && Files.isRegularFile(configPath)) {
            return;
        }

        try {
            String defaultsText = readResourceText(DEFAULTS_RESOURCE);
            // With no bundled defaults there is nothing to merge. The stamp is still updated so
            // this warning does not repeat until the version changes.
            if (defaultsText == null) {
                logger.warn("[roomgen] default config missing in jar — skipping config refresh");
                writeStoredVersion(versionPath, currentVersion);
                return;
            }

            TomlDocument defaults = TomlDocument.parse(defaultsText);

            if (!Files.isRegularFile(configPath)) {
                Files.createDirectories(configDir);
                Files.writeString(configPath, defaultsText, StandardCharsets.UTF_8);
                writeStoredVersion(versionPath, currentVersion);
                logger.info("[roomgen] wrote fresh {} for version {}", CONFIG_FILE, currentVersion);
                return;
            }

            // The backup is taken before parsing, so the .bak holds the user file even when
            // nothing turns out to change. It overwrites any earlier backup.
            backupConfig(configPath);

            TomlDocument user = TomlDocument.parse(Files.readString(configPath, StandardCharsets.UTF_8));
            MergeResult merged = user.mergeMissingFrom(defaults);

            if (merged.changed()) {
                Files.writeString(configPath, merged.document().serialize(), StandardCharsets.UTF_8);
                // storedVersion is empty when no stamp file existed, and it is logged as "none" in
                // that case.
                logger.info(
                        "[roomgen] refreshed {} for version {} (was {}): added {} section(s), {} key(s)",
                        CONFIG_FILE,
                        currentVersion,
                        storedVersion.isEmpty() ? "none" : storedVersion,
                        merged.sectionsAdded(),
                        merged.keysAdded()
                );
            } else {
                logger.info("[roomgen] config already up to date for version {} (was {})", currentVersion, storedVersion.isEmpty() ? "none" : storedVersion);
            }

            writeStoredVersion(versionPath, currentVersion);
        } catch (IOException e) {
            logger.error("[roomgen] failed to refresh {} on version change", CONFIG_FILE, e);
        }
    }

    private static String readModVersion() {
        String version = BeltelinRoomgen.class.getPackage().getImplementationVersion();
        // With no manifest version (null or blank), the stamp value is "dev". Switching between a
        // dev run and a packaged jar therefore counts as a version change.
        return version == null || version.isBlank() ? "dev" : version.trim();
    }

    /**
     * A missing or unreadable stamp yields "", which never equals the current version because that
     * is either "dev" or a trimmed non-blank string.
     */
    private static String readStoredVersion(Path versionPath) {
        try {
            if (!Files.isRegularFile(versionPath)) {
                return "";
            }
            return Files.readString(versionPath, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "";
        }
    }

    private static void writeStoredVersion(Path versionPath, String version) throws IOException {
        Files.createDirectories(versionPath.getParent());
        // The trailing line separator is removed again by the trim in readStoredVersion.
        Files.writeString(versionPath, version + System.lineSeparator(), StandardCharsets.UTF_8);
    }

    private static void backupConfig(Path configPath) throws IOException {
        Path backup = configPath.resolveSibling(CONFIG_FILE + ".bak");
        Files.copy(configPath, backup, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Returns null only when the resource is absent. An empty resource gives "". Lines are
     * rejoined with \n whatever their original endings, so \r\n input becomes \n and non-empty
     * text ends with \n.
     */
    private static String readResourceText(String resourcePath) throws IOException {
        try (InputStream stream = RoomgenConfigMigrator.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (stream == null) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append('\n');
                }
            }
            return builder.toString();
        }
    }

    /**
     * Counts from a wholly new section include all of its keys. Example: a missing section with
     * three keys gives sectionsAdded 1 and keysAdded 3, and changed() is true.
     */
    private record MergeResult(TomlDocument document, int sectionsAdded, int keysAdded) {
        boolean changed() {
            return sectionsAdded > 0 || keysAdded > 0;
        }
    }

    /**
     * Line-preserving TOML model: preamble lines come before the first header, then sections
     * follow in file order. Each entry keeps its raw text, including the comment lines above it,
     * rather than a parsed value. This lets serialize reproduce the user's formatting, except that
     * blank lines inside a section move after its entries.
     */
    private static final class TomlDocument {
        private final List<String> preamble;
        private final LinkedHashMap<String, TomlSection> sections;

        private TomlDocument(List<String> preamble, LinkedHashMap<String, TomlSection> sections) {
            this.preamble = preamble;
            this.sections = sections;
        }

        static TomlDocument parse(String text) {
            List<String> preamble = new ArrayList<>();
            LinkedHashMap<String, TomlSection> sections = new LinkedHashMap<>();
            TomlSection current = null;
            // Comment lines are buffered and attached to whatever follows them: the next section
            // header, the next key, or the preamble if nothing follows.
            List<String> pendingComments = new ArrayList<>();
            String lastKey = null;

            // The -1 limit keeps trailing empty strings. Example: "a\n" splits into "a" and "", so
            // a final newline becomes one blank line.
            for (String rawLine : text.split("\n", -1)) {
                String line = rawLine.trim();
                // Blank lines inside a section are collected separately and written after all of
                // its entries, so their position between keys is not kept.
                if (line.isEmpty()) {
                    if (current == null) {
                        preamble.add(rawLine);
                    } else {
                        current.blankLines.add(rawLine);
                    }
                    continue;
                }
                if (line.startsWith("#")) {
                    pendingComments.add(rawLine);
                    continue;
                }
                // A repeated header name replaces the earlier section object in the map but keeps
                // that section's original position, so only the later section's lines remain.
                if (line.startsWith("[") && line.endsWith("]")) {
                    String name = line.substring(1, line.length() - 1).trim();
                    current = new TomlSection(name);
                    current.comments.addAll(pendingComments);
                    pendingComments.clear();
                    lastKey = null;
                    sections.put(name, current);
                    continue;
                }
                // equals > 0 requires some text before '='. Key lines before any header are not
                // entries and fall through to the preamble.
                int equals = line.indexOf('=');
                if (equals > 0 && current != null) {
                    String key = line.substring(0, equals).trim();
                    pendingComments.add(rawLine);
                    // The stored text is the pending comments plus the raw key line, joined by \n,
                    // so comments travel with a key when it is copied into the user file. A
                    // repeated key replaces its earlier text at the original position.
                    current.entries.put(key, String.join("\n", pendingComments));
                    pendingComments.clear();
                    lastKey = key;
                    continue;
                }
                // Other lines go to the preamble before any header. After a key they are appended
                // to that key's text, for example the rest of a multi-line array. In a section
                // with no key yet they are kept as trailing lines.
                if (current == null) {
                    preamble.add(rawLine);
                } else if (lastKey != null) {
                    current.entries.merge(lastKey, "\n" + rawLine, String::concat); // continuation of a multi-line value
                } else {
                    current.trailing.add(rawLine);
                }
            }

            // Comments at the end of the file with nothing after them join the preamble, so
            // serialize writes them at the top.
            if (!pendingComments.isEmpty()) {
                preamble.addAll(pendingComments);
            }

            return new TomlDocument(preamble, sections);
        }

        /**
         * Works on a copy, leaving this document unchanged. A default section absent from the user
         * file is copied whole and appended after the existing sections. A missing key is appended
         * after the user section's existing entries. Existing user keys keep their text, and keys
         * found only in the user file stay.
         */
        MergeResult mergeMissingFrom(TomlDocument defaults) {
            TomlDocument merged = copy();
            int sectionsAdded = 0;
            int keysAdded = 0;

            for (Map.Entry<String, TomlSection> entry : defaults.sections.entrySet()) {
                String sectionName = entry.getKey();
                TomlSection defaultSection = entry.getValue();
                TomlSection userSection = merged.sections.get(sectionName);
                if (userSection == null) {
                    merged.sections.put(sectionName, defaultSection.copy());
                    sectionsAdded++;
                    keysAdded += defaultSection.entries.size();
                    continue;
                }
                for (Map.Entry<String, String> keyEntry : defaultSection.entries.entrySet()) {
                    if (!userSection.entries.containsKey(keyEntry.getKey())) {
                        userSection.entries.put(keyEntry.getKey(), keyEntry.getValue());
                        keysAdded++;
                    }
                }
            }

            return new MergeResult(merged, sectionsAdded, keysAdded);
        }

        /**
         * Sections are copied through TomlSection.copy, so adding sections or keys to the copy
         * does not touch this document's maps or lists.
         */
        TomlDocument copy() {
            LinkedHashMap<String, TomlSection> copy = new LinkedHashMap<>();
            for (Map.Entry<String, TomlSection> entry : sections.entrySet()) {
                copy.put(entry.getKey(), entry.getValue().copy());
            }
            return new TomlDocument(new ArrayList<>(preamble), copy);
        }

        /**
         * Each section is written as its comments, header, entries, then its collected blank lines
         * and trailing lines, with sections in map order. Newly merged sections therefore appear
         * at the end.
         */
        String serialize() {
            StringBuilder builder = new StringBuilder();
            for (String line : preamble) {
                builder.append(line).append('\n');
            }
            boolean firstSection = true;
            for (TomlSection section : sections.values()) {
                if (!firstSection && !endsWithBlankLine(builder)) {
                    builder.append('\n');
                }
                firstSection = false;
                for (String comment : section.comments) {
                    builder.append(comment).append('\n');
                }
                builder.append('[').append(section.name).append(']').append('\n');
                for (String entryLine : section.entries.values()) {
                    builder.append(entryLine).append('\n');
                }
                for (String blank : section.blankLines) {
                    builder.append(blank).append('\n');
                }
                for (String trailing : section.trailing) {
                    builder.append(trailing).append('\n');
                }
            }
            // Strips trailing whitespace, including blank lines left at the end, then appends one
            // platform line separator. Inner lines keep \n.
            return builder.toString().stripTrailing() + System.lineSeparator();
        }

        private static boolean endsWithBlankLine(StringBuilder builder) {
            if (builder.isEmpty()) {
                return true;
            }
            return builder.charAt(builder.length() - 1) == '\n';
        }
    }

    /**
     * comments are the lines directly above the header. entries map each key to its raw text in
     * insertion order. blankLines and trailing are written only after all entries.
     */
    private static final class TomlSection {
        private final String name;
        private final List<String> comments = new ArrayList<>();
        private final LinkedHashMap<String, String> entries = new LinkedHashMap<>();
        private final List<String> blankLines = new ArrayList<>();
        private final List<String> trailing = new ArrayList<>();

        private TomlSection(String name) {
            this.name = name;
        }

        /**
         * Each collection is copied into a new one. The elements are strings, so changes to the
         * copy's collections never reach the original.
         */
        TomlSection copy() {
            TomlSection copy = new TomlSection(name);
            copy.comments.addAll(comments);
            copy.entries.putAll(entries);
            copy.blankLines.addAll(blankLines);
            copy.trailing.addAll(trailing);
            return copy;
        }
    }
}
