package IsletJ.bgcorrector;

import IsletJ.util.LBR;

/*
 * correzione dello sfondo dei canali
 */
public interface BGCorrector {
    LBR correct(LBR lbr);
}
