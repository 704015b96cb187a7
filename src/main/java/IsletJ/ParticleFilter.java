package IsletJ;

/*
 * filtro delle particelle: i chiamanti ne costruiscono solo l'istanza
 */
public class ParticleFilter {
    public ParticleFilter(double dX, double dY, double magnif) {
    }
}
