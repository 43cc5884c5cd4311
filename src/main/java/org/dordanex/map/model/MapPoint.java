package org.dordanex.map.model;

/**
 * The MapPoint is an arbitrary value for any object to have coordinate on a map
 * 
 * 
 */
public class MapPoint
{
    private final long x, y;

    /**
     * Create a new Map point with two coordinate
     * 
     */
    public MapPoint(final long x, final long y)
    {
        super();
        this.x = x;
        this.y = y;
    }

    public final long getX()
    {
        return this.x;
    }

    public final long getY()
    {
        return this.y;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj instanceof MapPoint)
        {
            final MapPoint p = (MapPoint) obj;
            // Points are equal only when both coordinates match.
            return p.x == this.x && p.y == this.y ? true : false;
        }
        else
        {
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode()
    {
        // Casting each coordinate to int drops high bits, and equal points still give equal
        // hashes; any point with a zero coordinate hashes to 0.
        return (int) this.getX() * (int) this.getY();
    }

}
