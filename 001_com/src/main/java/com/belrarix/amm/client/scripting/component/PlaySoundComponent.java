/*
 * Evaluates a condition expression and, when it is true, plays one of the sounds named in
 * SoundFilePlayback.Sound. An empty condition or a false result skips playback. A condition that
 * fails to evaluate, an unknown sound name or a playback error aborts the step with a
 * SequenceException, while an IllegalArgumentException during playback is only logged as a
 * warning.
 */
package com.belrarix.amm.client.scripting.component;

import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.client.sound.SoundFilePlayback;
import com.teldaro.calc.Calculator;

import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays a sound if condition is meet
 *
 */
public class PlaySoundComponent extends SequenceStepComponent {

    private static Logger log = LoggerFactory.getLogger(PlaySoundComponent.class);
    private static final String CONDITION = "condition";
    private static final String SOUND = "sound";
    protected static final String COMPONENT_NAME = "Play Sound";

    public PlaySoundComponent(String inputArgs) throws SequenceException {
        super(inputArgs);
    }

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    protected void setupInputArgsMap() {
        inputArgsMap.put(CONDITION, "true"); //Set the default value of the condition argument.
        inputArgsMap.put(SOUND, "Siren");
    }

    @Override
    public String getHelpText() {
        return "Plays a sound if condition is meet\nCondition is set like doSkip condition.\nSound can be: " + Arrays.toString(SoundFilePlayback.Sound.values());
    }

    @Override
    protected boolean dependsOnUserInput() {
        return false;
    }

    @Override
    public void runComponent() throws SequenceException {

        String condition = getArgText(CONDITION);
        // An empty condition counts as not met, so nothing plays and no error is raised.
        if (condition.isEmpty()) {
            return;
        }
        try {
        	if (!Calculator.getBooleanValue(Calculator.eval(condition))) {
                return;
            }
        } catch (NumberFormatException ex) {
            // Only a NumberFormatException from the evaluation becomes a step failure, and the
            // message shows the condition as stored in the argument map.
            throw new SequenceException("Failed evaluating condition [" + inputArgsMap.get(CONDITION) + "] in component [" + getComponentName() + "]");
        }

        String soundTxt = getArgText(SOUND);

        SoundFilePlayback.Sound sound = null;
		try {
			// valueOf matches the enum constant name exactly, including case, so the default
			// "Siren" is accepted but "siren" would fail.
			sound = SoundFilePlayback.Sound.valueOf(soundTxt);
		} catch(IllegalArgumentException e) {
			throw new SequenceException("Invalid sound [" + soundTxt + "] in component [" + getComponentName() + "]");
		}

		try {
			SoundFilePlayback playback = new SoundFilePlayback(sound);
			playback.play();
		} catch (LineUnavailableException | UnsupportedAudioFileException | IOException ex) {
			log.debug("Sound failure: ", ex);
			throw new SequenceException("Failed playing sound [" + soundTxt + "] in component [" + getComponentName() + "]");
		} catch (IllegalArgumentException ex) {
			// AudioSystem finds no line at all when there is no audio device: reported, and the
			// run goes on.
			log.warn("No audio device to play sound [{}]: {}", soundTxt, ex.getMessage());
		}
    }

    @Override
    public RunCondition getRunCondition() {
        return RunCondition.EndOfStep;
    }
}
