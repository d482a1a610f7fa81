/*
 * Plays a client-side distribution effect: a lightning bolt entity at each target position sent by
 * the server, plus an optional local .wav file played after a configured delay. The effects switch
 * in the client config gates everything. The thunder-mute switch records a timestamp in the shared
 * static lastCustomStrikeTime. Finding, decoding and playing the sound run on
 * PatternArchive.IO_POOL, so the sleep and blocking audio writes stay off the client thread, and
 * any failure there is caught and logged.
 */
package com.cysaza.pattern_archive.network.packet.receptacle;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.config.PatternArchiveConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public class S2CDistributionEffectPacket {
    private final List<BlockPos> strikeTargets;
    /**
     * Shared static, set to the current time in milliseconds only when the thunder-mute option is
     * on; this class never reads it back.
     */
    public static long lastCustomStrikeTime = 0;

    public S2CDistributionEffectPacket(List<BlockPos> strikeTargets) {
        this.strikeTargets = strikeTargets;
    }

    public S2CDistributionEffectPacket(FriendlyByteBuf buf) {
        // A count of zero yields no bolts but still lets the sound part run.
        int size = buf.m_130242_();
        this.strikeTargets = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            this.strikeTargets.add(buf.m_130135_());
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(this.strikeTargets.size());
        for (BlockPos pos : this.strikeTargets) {
            buf.m_130064_(pos);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // With effects disabled, neither the bolts nor the sound run.
            if (!PatternArchiveConfig.CLIENT.enableDistributionEffects.get()) return;

            ClientLevel level = Minecraft.m_91087_().f_91073_;
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (level == null || player == null) return;

            boolean muteVanillaThunder = PatternArchiveConfig.CLIENT.disableThunderSound.get();
            if (muteVanillaThunder) {
                lastCustomStrikeTime = System.currentTimeMillis();
            }

            for (BlockPos pos : strikeTargets) {
                LightningBolt lightning = EntityType.f_20465_.m_20615_(level);
                // A null result from the entity type skips that target and moves on to the next
                // position.
                if (lightning != null) {
                    lightning.m_20219_(Vec3.m_82539_(pos));
                    lightning.m_20874_(true);
                    // Client-only entity, given a negative id so it cannot clash with server-assigned ids
                    lightning.m_20234_(-10000 - level.f_46441_.m_188503_(100000));
                    // Ids fall between -10000 and -109999: a random draw of 0 gives -10000 and the
                    // largest draw, 99999, gives -109999. The bolt is then added to the level
                    // under that id.
                    level.m_104627_(lightning.m_19879_(), lightning);
                }
            }

            // The config value is cast without checking; a null or empty list means no sound is
            // played.
            List<String> userSounds = (List<String>) PatternArchiveConfig.CLIENT.customSoundPaths.get();
            if (userSounds != null && !userSounds.isEmpty()) {
                // Read before the async task starts, so the task uses the delay configured at this
                // moment.
                final double customDelayReq = PatternArchiveConfig.CLIENT.customSoundDelay.get();
                CompletableFuture.runAsync(() -> {
                    try {
                        // Converts seconds to milliseconds: 1.5 gives 1500. Zero or a negative
                        // delay skips the sleep, and anything under a millisecond truncates to 0.
                        long sleepMillis = (long) (customDelayReq * 1000);
                        if (sleepMillis > 0) {
                            Thread.sleep(sleepMillis);
                        }

                        List<File> validAudioFiles = new ArrayList<>();
                        for (String targetPath : userSounds) {
                            // Each configured path must be an existing directory; a file path or a
                            // missing path contributes nothing.
                            File dir = new File(targetPath);
                            if (dir.exists() && dir.isDirectory()) {
                                File[] files = dir.listFiles(child ->
                                        child.isFile() && child.getName().toLowerCase().endsWith(".wav"));
                                if (files != null) {
                                    for (File f : files) {
                                        validAudioFiles.add(f);
                                    }
                                }
                            }
                        }

                        if (!validAudioFiles.isEmpty()) {
                            // The pick is uniform over files from all directories together, so a
                            // directory holding more files is chosen more often.
                            File audioFile = validAudioFiles.get(ThreadLocalRandom.current().nextInt(validAudioFiles.size()));
                            AudioInputStream audioInput =
                                    AudioSystem.getAudioInputStream(audioFile);

                            AudioFormat baseFormat = audioInput.getFormat();
                            // Converts to signed 16-bit little-endian PCM at the source sample
                            // rate and channel count. The frame size is two bytes per channel, so
                            // stereo gives 4 bytes per frame.
                            AudioFormat decodedFormat = new AudioFormat(
                                    AudioFormat.Encoding.PCM_SIGNED,
                                    baseFormat.getSampleRate(),
                                    16,
                                    baseFormat.getChannels(),
                                    baseFormat.getChannels() * 2,
                                    baseFormat.getSampleRate(),
                                    false
                            );

                            AudioInputStream decodedAudioInput =
                                    AudioSystem.getAudioInputStream(decodedFormat, audioInput);

                            DataLine.Info info = new DataLine.Info(
                                    SourceDataLine.class, decodedFormat);
                            SourceDataLine line =
                                    (SourceDataLine) AudioSystem.getLine(info);

                            line.open(decodedFormat);
                            line.start();

                            byte[] buffer = new byte[4096];
                            int bytesRead = -1;
                            // Streams in 4096-byte chunks; write blocks while the line's buffer is
                            // full, which is why this runs on the pool.
                            while ((bytesRead = decodedAudioInput.read(buffer)) != -1) {
                                line.write(buffer, 0, bytesRead);
                            }

                            // drain waits until all queued audio has played, then the line and
                            // both streams are closed.
                            line.drain();
                            line.close();
                            decodedAudioInput.close();
                            audioInput.close();
                        } else {
                            // This warning is logged when the configured directories yield no .wav
                            // file at all.
                            PatternArchive.LOGGER.warn("未能找到在配置文件夹中指定的自定义音效！（该文件夹存在空缺，或不存在任何标准的 .wav 文件）");
                        }

                    } catch (Exception e) {
                        // Any failure, including an interrupted sleep or an unsupported audio
                        // format, is logged with its stack trace and ends the task.
                        PatternArchive.LOGGER.error("加载或播放本地音频系统时发生兼容异常（确保填写的路径存在且音频可用！）", e);
                    }
                }, PatternArchive.IO_POOL);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
