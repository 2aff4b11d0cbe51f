package me.openai.hangingchains;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EnableTest extends PluginTestSupport {
    @Test
    void enableWritesDefaults() {
        assertTrue(dataFile("config.yml").isFile());
        assertTrue(server.getOutput().stream().anyMatch(line -> line.contains("HangingChains enabled.")));
    }
}
