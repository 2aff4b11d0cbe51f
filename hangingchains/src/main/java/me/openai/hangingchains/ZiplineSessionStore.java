/*
 * Saves the active zipline sessions, keyed by player UUID, to zipline-sessions.yml in the plugin
 * data folder, and reads them back. load parses each entry and silently skips keys that are not
 * UUIDs and entries with a missing required field or a value of the wrong type. Missing optional
 * fields get defaults. save rebuilds the whole file from the map it is given: it writes a
 * temporary file and then moves it over the old one, so a failed write leaves the previous file in
 * place.
 */
package me.openai.hangingchains;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class ZiplineSessionStore {

    private final File file;
    private final Logger logger;

    ZiplineSessionStore(File dataFolder, Logger logger) {
        this.file = new File(dataFolder, "zipline-sessions.yml");
        this.logger = logger;
    }

    Map<UUID, ZiplineSession> load() {
        // LinkedHashMap keeps entries in file order; a missing file or a missing sessions section
        // yields this empty map, not null.
        Map<UUID, ZiplineSession> sessions = new LinkedHashMap<>();
        if (!file.isFile()) {
            return sessions;
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = config.getConfigurationSection("sessions");
        if (root == null) {
            return sessions;
        }
        for (String uuidText : root.getKeys(false)) {
            try {
                // A key that is not a valid UUID throws IllegalArgumentException, which the catch
                // below handles by skipping only that entry.
                UUID playerId = UUID.fromString(uuidText);
                String path = "sessions." + uuidText + ".";
                String linkId = config.getString(path + "link-id");
                String worldName = config.getString(path + "world");
                String phase = config.getString(path + "phase");
                // The three string fields must be present, every required key must be set, numeric
                // fields must be YAML numbers and flags must be real booleans; an entry that fails
                // any check is dropped without logging. For example, direction: "1" written as a
                // quoted string fails the number check.
                if (linkId == null
                        || worldName == null
                        || phase == null
                        || !hasAllFields(config, path,
                        "progress", "target-progress", "direction", "current-speed", "y-offset",
                        "side-offset.x", "side-offset.y", "side-offset.z",
                        "pulling-to-start", "pull-ticks", "rail-ticks", "powered-lift",
                        "powered-lift-look-direction", "finishing-ticks", "finishing-start-distance",
                        "previous-gravity", "previous-collidable", "created-at-millis")
                        || !hasNumberFields(config, path,
                        "progress", "target-progress", "direction", "current-speed", "y-offset",
                        "side-offset.x", "side-offset.y", "side-offset.z", "pull-ticks", "rail-ticks",
                        "finishing-ticks", "finishing-start-distance", "created-at-millis")
                        || !hasBooleanFields(config, path,
                        "pulling-to-start", "powered-lift", "powered-lift-look-direction",
                        "previous-gravity", "previous-collidable")) {
                    continue;
                }
                // Required values are read only after validation, so these getters return the
                // stored values. The optional finishing values get defaults when absent or of the
                // wrong type: previous-finishing-distance -1.0, stall ticks and correction
                // velocity 0. phase-after-attaching defaults to POWERED_LIFT when powered-lift is
                // true, otherwise to RIDING.
                sessions.put(playerId, new ZiplineSession(
                        linkId,
                        worldName,
                        config.getDouble(path + "progress"),
                        config.getDouble(path + "target-progress"),
                        config.getInt(path + "direction"),
                        config.getDouble(path + "current-speed"),
                        phase,
                        config.getDouble(path + "y-offset"),
                        config.getDouble(path + "side-offset.x"),
                        config.getDouble(path + "side-offset.y"),
                        config.getDouble(path + "side-offset.z"),
                        config.getBoolean(path + "pulling-to-start"),
                        config.getInt(path + "pull-ticks"),
                        config.getInt(path + "rail-ticks"),
                        config.getBoolean(path + "powered-lift"),
                        config.getBoolean(path + "powered-lift-look-direction"),
                        config.getInt(path + "finishing-ticks"),
                        config.getDouble(path + "finishing-start-distance"),
                        optionalDouble(config, path + "previous-finishing-distance", -1.0),
                        optionalInt(config, path + "finishing-stall-ticks", 0),
                        optionalDouble(config, path + "finishing-correction-velocity.x", 0.0),
                        optionalDouble(config, path + "finishing-correction-velocity.y", 0.0),
                        optionalDouble(config, path + "finishing-correction-velocity.z", 0.0),
                        optionalString(
                                config,
                                path + "phase-after-attaching",
                                config.getBoolean(path + "powered-lift") ? "POWERED_LIFT" : "RIDING"
                        ),
                        config.getBoolean(path + "previous-gravity"),
                        config.getBoolean(path + "previous-collidable"),
                        config.getLong(path + "created-at-millis")
                ));
            } catch (IllegalArgumentException ignored) {
                // Invalid player key.
            }
        }
        return sessions;
    }

    /**
     * True only when every listed key exists under path; an empty list of fields returns true.
     */
    private boolean hasAllFields(YamlConfiguration config, String path, String... fields) {
        for (String field : fields) {
            if (!config.isSet(path + field)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the stored object's type, so a number written as a string or a missing key fails,
     * while both integers and decimals pass.
     */
    private boolean hasNumberFields(YamlConfiguration config, String path, String... fields) {
        for (String field : fields) {
            if (!(config.get(path + field) instanceof Number)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only real YAML booleans pass; a quoted "true" is rejected.
     */
    private boolean hasBooleanFields(YamlConfiguration config, String path, String... fields) {
        for (String field : fields) {
            if (!(config.get(path + field) instanceof Boolean)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the default for a missing key or a non-number value instead of a coerced one.
     */
    private double optionalDouble(YamlConfiguration config, String path, double defaultValue) {
        return config.get(path) instanceof Number ? config.getDouble(path) : defaultValue;
    }

    private int optionalInt(YamlConfiguration config, String path, int defaultValue) {
        return config.get(path) instanceof Number ? config.getInt(path) : defaultValue;
    }

    /**
     * Null, empty and whitespace-only values all fall back to defaultValue.
     */
    private String optionalString(YamlConfiguration config, String path, String defaultValue) {
        String value = config.getString(path);
        return value == null || value.isBlank() ? defaultValue : value;
    }

    /**
     * Replaces the whole file with exactly the given map, so sessions absent from it are removed;
     * an empty map writes a file that load reads back as empty.
     */
    void save(Map<UUID, ZiplineSession> sessions) {
        File parent = file.getParentFile();
        // If the data folder cannot be created, the save is abandoned with a warning and the
        // existing file is left as it was.
        if (!parent.exists() && !parent.mkdirs()) {
            logger.warning("Could not create folder for zipline-sessions.yml");
            return;
        }
        YamlConfiguration config = new YamlConfiguration();
        for (Map.Entry<UUID, ZiplineSession> entry : sessions.entrySet()) {
            // Keys use the UUID's string form, which load parses back with UUID.fromString; every
            // key name written here must stay identical to the one load reads.
            String base = "sessions." + entry.getKey() + ".";
            ZiplineSession session = entry.getValue();
            config.set(base + "link-id", session.linkId());
            config.set(base + "world", session.worldName());
            config.set(base + "progress", session.progress());
            config.set(base + "target-progress", session.targetProgress());
            config.set(base + "direction", session.direction());
            config.set(base + "current-speed", session.currentSpeed());
            config.set(base + "phase", session.phase());
            config.set(base + "y-offset", session.yOffset());
            config.set(base + "side-offset.x", session.sideOffsetX());
            config.set(base + "side-offset.y", session.sideOffsetY());
            config.set(base + "side-offset.z", session.sideOffsetZ());
            config.set(base + "pulling-to-start", session.pullingToStart());
            config.set(base + "pull-ticks", session.pullTicks());
            config.set(base + "rail-ticks", session.railTicks());
            config.set(base + "powered-lift", session.poweredLift());
            config.set(base + "powered-lift-look-direction", session.poweredLiftLookDirection());
            config.set(base + "finishing-ticks", session.finishingTicks());
            config.set(base + "finishing-start-distance", session.finishingStartDistance());
            config.set(base + "previous-finishing-distance", session.previousFinishingDistance());
            config.set(base + "finishing-stall-ticks", session.finishingStallTicks());
            config.set(base + "finishing-correction-velocity.x", session.finishingCorrectionVelocityX());
            config.set(base + "finishing-correction-velocity.y", session.finishingCorrectionVelocityY());
            config.set(base + "finishing-correction-velocity.z", session.finishingCorrectionVelocityZ());
            config.set(base + "phase-after-attaching", session.phaseAfterAttaching());
            config.set(base + "previous-gravity", session.previousGravity());
            config.set(base + "previous-collidable", session.previousCollidable());
            config.set(base + "created-at-millis", session.createdAtMillis());
        }
        // Writing to a sibling .tmp file first means a failure inside config.save leaves the
        // current file untouched.
        File temporaryFile = new File(parent, file.getName() + ".tmp");
        try {
            config.save(temporaryFile);
            try {
                // The atomic move replaces the target in one step; where the filesystem does not
                // support that, a plain replacing move is used instead.
                Files.move(temporaryFile.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporaryFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            // Errors are logged, not thrown, so callers get no signal that the save failed.
            logger.severe("Failed to save zipline-sessions.yml: " + exception.getMessage());
        } finally {
            try {
                // After a successful move the temporary file no longer exists and this does
                // nothing; after a failure it removes the leftover file so the next save starts
                // clean.
                Files.deleteIfExists(temporaryFile.toPath());
            } catch (IOException ignored) {
            }
        }
    }
}
