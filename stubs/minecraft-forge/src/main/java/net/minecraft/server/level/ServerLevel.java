// Stand-in for Minecraft's ServerLevel: a level with the chunk map that sends its chunks (in the game,
// held by its chunk source).
package net.minecraft.server.level;

import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    public final ChunkMap f_8547_ = new ChunkMap();
}
