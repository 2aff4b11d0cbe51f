// Stand-in for the Paper server (org.bukkit.standin), not the real server.
package org.bukkit.standin;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/** The console lines of the stand-in server: each line is one action or question. */
final class ConsoleCommands {
    private ConsoleCommands() {
    }

    static void run(StandInServer server, String rawLine) {
        String line = rawLine.strip();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] words = line.split("\\s+");
        try {
            if (line.startsWith("/")) {
                server.command(line.substring(1));
                return;
            }
            if (words.length >= 2 && words[1].startsWith("/")) {
                server.command(words[0], line.substring(line.indexOf('/') + 1));
                return;
            }
            dispatch(server, words[0].toLowerCase(Locale.ROOT), words);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            server.print("Error: " + exception.getMessage());
        }
    }

    private static void dispatch(StandInServer server, String verb, String[] w) {
        switch (verb) {
            case "join" -> {
                need(w, 2, "join <player>");
                server.join(w[1]);
            }
            case "op" -> {
                need(w, 2, "op <player>");
                server.op(w[1]);
            }
            case "quit" -> {
                need(w, 2, "quit <player>");
                server.quit(w[1]);
            }
            case "die" -> {
                need(w, 2, "die <player>");
                server.die(w[1]);
            }
            case "hold" -> {
                need(w, 3, "hold <player> <MATERIAL> [n]");
                server.hold(w[1], material(w[2]), w.length > 3 ? integer(w[3]) : 1);
            }
            case "mode" -> {
                need(w, 3, "mode <player> survival|creative");
                server.mode(w[1], gameMode(w[2]));
            }
            case "sneak" -> {
                need(w, 3, "sneak <player> on|off");
                server.sneak(w[1], onOff(w[2]));
            }
            case "tp" -> {
                need(w, 5, "tp <player> <x> <y> <z> [yaw pitch]");
                boolean moved = w.length >= 7
                        ? server.tp(w[1], number(w[2]), number(w[3]), number(w[4]), (float) number(w[5]), (float) number(w[6]))
                        : server.tp(w[1], number(w[2]), number(w[3]), number(w[4]));
                if (!moved) {
                    server.print("Teleport of " + w[1] + " was cancelled");
                }
            }
            case "set" -> {
                need(w, 5, "set <x> <y> <z> <MATERIAL>");
                server.set(integer(w[1]), integer(w[2]), integer(w[3]), material(w[4]));
            }
            case "break" -> {
                need(w, 5, "break <player> <x> <y> <z>");
                if (!server.breakBlock(w[1], integer(w[2]), integer(w[3]), integer(w[4]))) {
                    server.print("Breaking was cancelled");
                }
            }
            case "power" -> {
                need(w, 5, "power <x> <y> <z> <0-15>");
                server.power(integer(w[1]), integer(w[2]), integer(w[3]), integer(w[4]));
            }
            case "click" -> {
                need(w, 5, "click <player> <x> <y> <z>");
                server.click(w[1], integer(w[2]), integer(w[3]), integer(w[4]));
            }
            case "use", "hit" -> {
                need(w, 3, verb + " <player> <n>");
                StandInEntity target = server.getEntityByNumber(integer(w[2]));
                if (target == null) {
                    throw new IllegalArgumentException("No entity number " + w[2]);
                }
                if (verb.equals("use")) {
                    server.use(w[1], target);
                } else {
                    server.hit(w[1], target);
                }
            }
            case "tick" -> server.tick(w.length > 1 ? integer(w[1]) : 1);
            case "entities" -> listEntities(server);
            case "block" -> {
                need(w, 4, "block <x> <y> <z>");
                describeBlock(server, integer(w[1]), integer(w[2]), integer(w[3]));
            }
            case "player" -> {
                need(w, 2, "player <player>");
                describePlayer(server, w[1]);
            }
            case "stop" -> server.stop();
            default -> server.print("Unknown line: " + String.join(" ", w));
        }
    }

    // ----- answers -----

    private static void listEntities(StandInServer server) {
        List<Entity> entities = server.getWorld().getEntities();
        entities.sort(Comparator.comparingInt(Entity::getEntityId));
        if (entities.isEmpty()) {
            server.print("No entities.");
        }
        for (Entity entity : entities) {
            StandInEntity e = (StandInEntity) entity;
            StringBuilder text = new StringBuilder();
            text.append(e.getEntityId()).append(' ').append(e.getTypeName()).append(' ').append(xyz(e.getLocation()));
            String shown = shown(e);
            if (!shown.isEmpty()) {
                text.append(' ').append(shown);
            }
            for (Map.Entry<NamespacedKey, Object> data : e.getPersistentDataContainer().values.entrySet()) {
                text.append(' ').append(data.getKey()).append('=').append(data.getValue());
            }
            server.print(text.toString());
        }
    }

    private static String shown(StandInEntity entity) {
        if (entity instanceof StandInBlockDisplay display) {
            return display.getBlock().getAsString();
        }
        if (entity instanceof StandInItemDisplay display) {
            return stack(display.getItemStack());
        }
        if (entity instanceof StandInItem item) {
            return stack(item.getItemStack());
        }
        if (entity instanceof StandInInteraction interaction) {
            return String.format(Locale.ROOT, "hitbox %.2fx%.2f", interaction.getInteractionWidth(), interaction.getInteractionHeight());
        }
        if (entity instanceof StandInPlayer player) {
            return player.getName();
        }
        return "";
    }

    private static void describeBlock(StandInServer server, int x, int y, int z) {
        Block block = server.getWorld().getBlockAt(x, y, z);
        String text = x + " " + y + " " + z + " " + block.getType() + " " + block.getBlockData().getAsString();
        int power = server.getWorld().getPower(x, y, z);
        server.print(power > 0 ? text + " power " + power : text);
    }

    private static void describePlayer(StandInServer server, String name) {
        StandInPlayer player = server.getKnownPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException("Unknown player: " + name);
        }
        Location at = player.getLocation();
        Vector velocity = player.getVelocity();
        server.print(String.format(Locale.ROOT,
                "%s %s at %s yaw %.1f pitch %.1f velocity %.2f %.2f %.2f gravity %s collision %s %s%s%s hand %s",
                player.getName(), player.isOnline() ? "online" : "offline", xyz(at), at.getYaw(), at.getPitch(),
                velocity.getX(), velocity.getY(), velocity.getZ(), onOff(player.hasGravity()),
                onOff(player.isCollidable()), player.getGameMode().name().toLowerCase(Locale.ROOT),
                player.isSneaking() ? " sneaking" : "", player.isOp() ? " op" : "",
                stack(player.getInventory().getItemInMainHand())));
    }

    private static String xyz(Location at) {
        return String.format(Locale.ROOT, "%.2f %.2f %.2f", at.getX(), at.getY(), at.getZ());
    }

    private static String stack(ItemStack stack) {
        return stack.getType().isAir() ? "AIR" : stack.getType() + " x" + stack.getAmount();
    }

    private static String onOff(boolean value) {
        return value ? "on" : "off";
    }

    // ----- parsing -----

    private static void need(String[] words, int count, String usage) {
        if (words.length < count) {
            throw new IllegalArgumentException("Usage: " + usage);
        }
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("Unknown material: " + name);
        }
        return material;
    }

    private static GameMode gameMode(String name) {
        try {
            return GameMode.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Unknown game mode: " + name);
        }
    }

    private static boolean onOff(String word) {
        return switch (word.toLowerCase(Locale.ROOT)) {
            case "on", "true", "yes" -> true;
            case "off", "false", "no" -> false;
            default -> throw new IllegalArgumentException("Expected on or off, not " + word);
        };
    }

    private static int integer(String word) {
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Not a whole number: " + word);
        }
    }

    private static double number(String word) {
        try {
            return Double.parseDouble(word);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Not a number: " + word);
        }
    }
}
