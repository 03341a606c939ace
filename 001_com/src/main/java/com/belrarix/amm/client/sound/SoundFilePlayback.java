package com.belrarix.amm.client.sound;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sound file player
 * 
 */
public class SoundFilePlayback {
    private static Logger log = LoggerFactory.getLogger(SoundFilePlayback.class);
    
    private Clip clip;
	private AudioInputStream inputStream;
	/**
	 * Start position in microseconds for every play; 0 plays from the beginning.
	 */
	private long offset = 0;

	private static final String soundPath = "/com/belrarix/amm/client/sound/resources/";

	/**
	 * Enumeration of pre-defined sounds, available from {@link SoundFilePlayback#soundPath}
	 */
	public enum Sound {
		Siren, Error1, Error2, Error3, Error4
	}

	public SoundFilePlayback() {
	}

	/**
	 * Create a playback object with a pre-defined sound
	 * 
	 * @param sound
	 * @throws javax.sound.sampled.LineUnavailableException
	 * @throws javax.sound.sampled.UnsupportedAudioFileException
	 * @throws java.io.IOException
	 */
	public SoundFilePlayback(Sound sound) throws LineUnavailableException, UnsupportedAudioFileException, IOException {
		// The resource name is the enum constant name plus ".wav", so Sound.Error2 loads
		// ".../resources/Error2.wav" and constant names must match file names. The stream is
		// buffered because AudioSystem.getAudioInputStream on a stream needs mark/reset support to
		// detect the format.
		setPlaybackStream(new BufferedInputStream(this.getClass().getResourceAsStream(soundPath + sound + ".wav")));
	}

	/**
	 * Create a playback object from a file
	 * 
	 * @param file
	 * @throws javax.sound.sampled.LineUnavailableException
	 * @throws javax.sound.sampled.UnsupportedAudioFileException
	 * @throws java.io.IOException
	 */
	public SoundFilePlayback(File file) throws LineUnavailableException, UnsupportedAudioFileException, IOException {
		setPlaybackFile(file);
	}

	/**
	 * Set playback file for an existing object
	 * 
	 * @param file
	 * @throws javax.sound.sampled.LineUnavailableException
	 * @throws javax.sound.sampled.UnsupportedAudioFileException
	 * @throws java.io.IOException
	 */
	public final void setPlaybackFile(File file) throws LineUnavailableException, UnsupportedAudioFileException, IOException {
		// Only gets a line and reads the stream header; the clip is filled with the data at the
		// first play.
		if (inputStream != null) {
			inputStream.close();
		}
		clip = AudioSystem.getClip();
		inputStream = AudioSystem.getAudioInputStream(file);
	}

	/**
	 * Set playback stream for an existing object
	 * 
	 * @param stream
	 * @throws javax.sound.sampled.LineUnavailableException
	 * @throws javax.sound.sampled.UnsupportedAudioFileException
	 * @throws java.io.IOException
	 */
	public final void setPlaybackStream(BufferedInputStream stream) throws LineUnavailableException, UnsupportedAudioFileException, IOException {
		if (inputStream != null) {
			inputStream.close();
		}
		clip = AudioSystem.getClip();
		inputStream = AudioSystem.getAudioInputStream(stream);
	}

	/**
	 * Playback sound
	 * 
	 * @throws javax.sound.sampled.LineUnavailableException
	 * @throws java.io.IOException
	 */
	public void play() throws LineUnavailableException, IOException {
		// Clip.open throws when the clip is already open, so it is opened once and its loaded data
		// reused by later plays. Stopping and seeking make a repeated play restart at the offset
		// instead of carrying on.
		if (!clip.isOpen()) {
			clip.open(inputStream);
		}
		if (clip.isRunning()) {
			clip.stop();
		}
		clip.setMicrosecondPosition(offset);
		clip.start();
	}

	/**
	 * Offset sound by certain time (microseconds). Must be called before {@link SoundFilePlayback#play()} to have any effect.
	 * 
	 * @param microseconds
	 */
	public void offset(long microseconds) {
		offset = microseconds;
	}

	/**
	 * Check if the sound is currently being played
	 * 
	 * @return
	 */
	public boolean isActive() {
		return clip.isActive();
	}

	/**
	 * Check if an audio line is currently open
	 * 
	 * @return
	 */
	public boolean isLineOpen() {
		return clip.isOpen();
	}

	/**
	 * Stop the sound immediately and discard buffered data.
	 */
	public void stop() {
		clip.stop();
		clip.flush();
	}

	/**
	 * @return Length of the sound
	 */
	public long length() {
		return clip.getMicrosecondLength();
	}

	/**
	 * @return Current playback position in microseconds
	 */
	public long currentTime() {
		return clip.getMicrosecondPosition();
	}

	/**
	 * Close the audio line
	 */
	
	public void closeLine() {
		// Each step is skipped when already done, so this can be called before play or more than
		// once.
		if (clip.isActive()) {
			stop();
		}
		if (clip.isOpen()) {
			clip.close();
		}
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				log.warn("Could not close audio input stream", e);
			}
		}
	}
}
