import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Petal System
 */
public class PetalSystem {

    /**
     * The random generator and sprite sheet are shared by every system and created by the first
     * constructor call.
     */
    private static int counter = 0;

    // Random de clase
    private static Random random = null;

    /**
     * estado actual del generador (0: activo).
     */
    private int state;

    /**
     * indice del último pétalo usado en el array de pétalos.
     */
    private int activeCount;

    /**
     * máximo número de pétalos del array.
     */
    private int capacity;

    /**
     * punto de origen de los pétalos.
     */
    private int originX, originY;

    /**
     * posiciones de los pétalos.
     */
    private int[] xs;
    private int[] ys;

    /**
     * vector de velocidad inicial horizontal para cada pétalo.
     */
    private int[] driftX;

    /**
     * vector de velocidad inicial vertical para cada pétalo.
     */
    private int[] velocityY;

    /**
     * parámetro que controla la "gravedad" que actuará sobre los pétalos.
     */
    private int gravity;

    /**
     * tiempo transcurrido desde que se inició el sistema de pétalos.
     */
    private float time;

    /**
     * Imagen de pétalo usada
     */
    private static SpriteSheet sprites;

    /**
     * array de pétalos
     */
    private Petal[] particles;

    private PetalSystem()
    {
        if ( random == null )
        {
            random = new Random( System.currentTimeMillis() );
        }

        if ( sprites == null )
        {
            sprites = new SpriteSheet(
			readResource( "/petalos.bsprite" ),
			readResource( "/petalos.png" ) );
		}
    }

    /**
     * Lee un archivo y lo almacena en un array (por tamaño)
     * @param file ruta del recurso
     * @return los bytes leidos, o null si hubo un error
     */
    static byte[] readResource( String file )
    {
        // If the resource is missing, is is null and the NullPointerException escapes this method;
        // only IOException is caught.
        byte datos[] = null;
        try
        {
            InputStream is;

            is = PetalSystem.class.getResourceAsStream( file );

            // Reads to the end of the stream, since available() and a single read() may return
            // less than the whole resource.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[ 1024 ];
            int n;

            while ( ( n = is.read( chunk ) ) != -1 )
            {
                out.write( chunk, 0, n );
            }
            is.close();
            datos = out.toByteArray();

        }
        catch ( IOException ex )
        {
            ex.printStackTrace();
        }

        return datos;
    }

    /**
     * x and y are the emission origin. velIniXMax and velIniYMax are not read; the spreads are
     * fixed below.
     */
    public static PetalSystem create( int x, int y, int velIniXMax, int velIniYMax )
    {
        PetalSystem instance;

        instance = new PetalSystem();
        instance.state = 0;

        // posicion x,y se cambia durante la vida del objeto ordinario
        instance.originX = x;
        instance.originY = y;

        instance.xs = new int[ 50 ];
        instance.ys = new int[ 50 ];
        instance.driftX = new int[ 50 ];
        instance.velocityY = new int[ 50 ];
        instance.particles = new Petal[ 50 ];

        for ( int i = 0; i < 50; i++ )
        {
            instance.particles[ i ] = sprites.createState();
            instance.particles[ i ].delay = 4;
            sprites.initState( instance.particles[ i ], 0, true );
        }

        instance.capacity = 50;
        // -1 means no petal is emitted yet; update() adds one petal per call until the capacity of
        // 50 is reached.
        instance.activeCount = -1;
        instance.gravity = 2;
        instance.time = 0.0f;

        return instance;
    }

    /**
     * Actualiza el estado del generador de pétalos.
     */
    public final void update()
    {
        // si el estado del objeto no está activo no se actualiza nada
        if ( state == 0 )
        {
            // Time grows by 0.2 per update; positions come from this total time rather than
            // stepping from the last position.
            time += 0.2;

            for ( int i = 0; i <= activeCount; i++ )
            {
                sprites.updateState( particles[ i ] );

                xs[ i ] = (int) ( driftX[ i ] * time + originX );
                // Parabolic path: y = 2t² + vy·t + oy. With vy = -30 the petal climbs until t ≈
                // 7.5, then falls.
                ys[ i ] = (int) ( gravity * time * time + velocityY[ i ] * time + originY );
            }

            // inicio de un nuevo pétalo
            if ( activeCount < capacity - 1 )
            {
                activeCount++;
                xs[ activeCount ] = originX;
                ys[ activeCount ] = originY;
                // Horizontal drift falls in -5..4; vertical speed falls in -44..-25, always
                // upward.
                driftX[ activeCount ] = random.nextInt( 10 ) - 5;
                velocityY[ activeCount ] = -25 - random.nextInt( 20 );
            }
        }
    }

    /**
     * Pinta los pétalos.
     * @param g Panel grafico
     */
    public final void render( Graphics g )
    {
        for ( int i = 0; i <= activeCount; i++ )
        {
            sprites.drawState( g, particles[ i ], xs[ i ], ys[ i ], 0 );
        }
    }

    /**
     * Reinicia el generador de pétalos con el estado inicial.
     */
    public final void reset()
    {
        if ( state == 0 )
        {
            // Sets the count to 0 instead of -1, so the first slot stays in play and is moved
            // again at the new time.
            activeCount = 0;
            time = 0.0f;
        }
    }

}
