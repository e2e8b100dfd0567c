/*
 * Plain mutable 3D float vector that starts at the origin and is changed in place by set, copyFrom
 * and add.
 */
package app.map;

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
	    
	    public void set(float x, float y, float z)
	    {
	        this.x = x;
	        this.y = y;
	        this.z = z;
	    }
	    
	    public void set(Point3f p)
	    {
	        x = p.x;
	        y = p.y;
	        z = p.z;
	    }
	    
	    /**
	     * Same effect as set(Point3f); p must not be null.
	     */
	    public void copyFrom(Point3f p)
	    {
	        set(p);
	    }
	    
	    /**
	     * Adds p component by component.
	     */
	    public void add(Point3f p)
	    {
	        x += p.x;
	        y += p.y;
	        z += p.z;
	    }
}
