// Stand-in for Minecraft (Vec3Argument): three coordinates, each absolute or '~'-relative to the source's position.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public class Vec3Argument implements ArgumentType<Vec3Argument.Coordinates> {
    /** One parsed coordinate per axis: a value, added to the source position on that axis when relative. */
    public record Coordinates(double[] values, boolean[] relative) {
        public Vec3 getPosition(Vec3 origin) {
            return new Vec3(
                values[0] + (relative[0] ? origin.x : 0),
                values[1] + (relative[1] ? origin.y : 0),
                values[2] + (relative[2] ? origin.z : 0));
        }
    }

    public static Vec3Argument vec3() {
        return new Vec3Argument();
    }

    public static Vec3 getVec3(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getPosition(context.getSource().getPosition());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw reader.error("Incomplete (expected 3 coordinates)");
                reader.skip();
            }
            if (!reader.canRead()) throw reader.error("Incomplete (expected 3 coordinates)");
            // Only absolute and '~' forms are read; Minecraft's argument also takes '^' local
            // coordinates and by default centres a whole-number x or z, so 5 becomes 5.5.
            if (reader.peek() == '~') {
                reader.skip();
                relative[i] = true;
                if (reader.canRead() && reader.peek() != ' ') values[i] = reader.readDouble();
            } else {
                values[i] = reader.readDouble();
            }
        }
        return new Coordinates(values, relative);
    }
}
