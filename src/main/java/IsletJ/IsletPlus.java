/*
 * Image stack with one validity flag per slice, all true at first, and two mouse listeners meant
 * for its canvas: a single click flips the overlay's visibility, a double click flips the current
 * slice's flag and hands the whole list and the slice's 0-based index to the AVProcessor.
 */
package IsletJ;

import ij.ImagePlus;
import ij.ImageStack;

import inputprocessor.AVProcessor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * stack di input mostrato: un click mostra/nasconde i contorni, un doppio click cambia la validità della slice
 */
public class IsletPlus extends ImagePlus {
    private AVProcessor processor;
    private final List<Boolean> valid;

    public final MouseListener mouseSwitchContours = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 1)
                setHideOverlay(!getHideOverlay());
        }
    };

    /**
     * Needs setAVProcessor first; until then the processor is null.
     */
    public final MouseListener mouseToggleValid = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                int idx = getCurrentSlice() - 1;
                valid.set(idx, !valid.get(idx));
                processor.handleImageToggle(valid, idx);
            }
        }
    };

    public IsletPlus(String title, ImageStack stack) {
        super(title, stack);
        valid = new ArrayList<>(Collections.nCopies(stack.getSize(), true));
    }

    public void setAVProcessor(AVProcessor processor) {
        this.processor = processor;
    }

    /**
     * The canvas exists only once the image is shown.
     */
    public void addClickListener(MouseListener listener) {
        getCanvas().addMouseListener(listener);
    }
}
