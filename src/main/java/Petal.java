/**
 * estado de una animación de SpriteSheet (de un pétalo, un gremlin, un moco o una explosión).
 */

public final class Petal
{

    /**
     * índice de la animación que se reproduce.
     */
    public int animation;

    /**
     * paso actual de la animación.
     */
    public int step;

    /**
     * llamadas de más que dura cada paso (con 2, cada paso dura 3 llamadas a updateState).
     */
    public int delay;

    /**
     * llamadas contadas dentro del paso actual.
     */
    public int tick;

    /**
     * indica si la animación vuelve a empezar al terminar.
     */
    public boolean loop;

    /**
     * indica si la animación se reproduce hacia atrás.
     */
    public boolean reverse;

    /**
     * indica si una animación sin bucle ha llegado a su último paso.
     */
    public boolean finished;
}
