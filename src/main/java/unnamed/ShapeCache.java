package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.github.siyamed.shapeimageview.path.parser.PathInfo;

/**
 * Parsed SVG shapes by raw resource id, shared by every PathShapeDrawable (the role of
 * shape-imageview's private SvgUtil.PATH_MAP).
 */
public final class ShapeCache {

    /**
     * A concurrent map, so lookups and inserts from different threads need no extra lock.
     */
    public static final Map<Integer, PathInfo> shapes = new ConcurrentHashMap<>();
}
