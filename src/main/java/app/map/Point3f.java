package app.map;

/**
 * Mutable 3D point. A new instance is the origin.
 */
public final class Point3f
{
	    public float x;
	    public float y;
	    public float z;
	    
	    public Point3f()
	    {
	        x = 0.0F;
	        y = 0.0F;
	        z = 0.0F;
	    }
}
