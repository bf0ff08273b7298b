// Stand-in for Forge's ForgeConfigSpec: boolean settings kept in a file of `key = value` lines.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ArrayList;

public class ForgeConfigSpec {
    private final List<BooleanValue> values;

    private ForgeConfigSpec(List<BooleanValue> values) {
        this.values = values;
    }

    /** Reads the values from the file, or writes their defaults there when it is missing. */
    public void load(Path file) {
        try {
            if (Files.exists(file)) {
                // A key missing from an existing file keeps its default here, and this stub never
                // writes it back; Forge corrects the file and saves it.
                for (BooleanValue value : values) value.set(value.defaultValue);
                for (String line : Files.readAllLines(file)) {
                    String[] pair = line.split("=", 2);
                    for (BooleanValue value : values) {
                        // This stub does no TOML parsing: any value but true, in any case, reads
                        // as false, and a section header matches no key.
                        if (pair.length == 2 && value.path.equals(pair[0].trim())) value.set(Boolean.parseBoolean(pair[1].trim()));
                    }
                }
            } else {
                StringBuilder text = new StringBuilder();
                for (BooleanValue value : values) {
                    text.append("# ").append(value.comment).append('\n').append(value.path).append(" = ").append(value.defaultValue).append('\n');
                }
                Files.createDirectories(file.getParent());
                Files.writeString(file, text);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class Builder {
        private final List<BooleanValue> values = new ArrayList<>();
        private String comment = "";

        public Builder comment(String... lines) {
            comment = String.join("\n# ", lines);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            BooleanValue value = new BooleanValue(path, defaultValue, comment);
            comment = "";
            values.add(value);
            return value;
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }
    }

    public static class BooleanValue {
        private final String path;
        private final boolean defaultValue;
        private final String comment;
        private boolean value;

        private BooleanValue(String path, boolean defaultValue, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.value = defaultValue;
        }

        public Boolean get() {
            return value;
        }

        public void set(boolean value) {
            this.value = value;
        }
    }
}
