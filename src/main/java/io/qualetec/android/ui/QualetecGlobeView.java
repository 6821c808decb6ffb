/*
 * Embeds a WebView that draws a rotating 3D globe of nodes, relays and one fixed master point from
 * a self-contained HTML page, and drives that page from Java by injecting JavaScript. The view
 * starts idle. The first setRenderingEnabled(true) loads the page built by getGlobeHtml. Once
 * htmlLoaded is true, later calls only flip the page's visibility flag. loadGlobeData joins
 * backendBaseUrl with a fixed path and asks the page to fetch and draw that data. Both injected
 * calls first check that their page function exists, so a call made before the page script has run
 * does nothing, and data must therefore be requested after the page has loaded.
 */
package io.qualetec.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONObject;

import app.net.GlobeChromeClient;
import app.net.GlobeTouchListener;
import app.net.GlobeWebViewClient;

/**
 * Android WebView wrapper hosting an embedded MapLibre GL globe
 * (HTML/CSS/JS) that shows nodes and relays loaded from the backend.
 */
public final class QualetecGlobeView extends FrameLayout {

    /**
     * Public and final so holders can reach the page directly. It is created once in the
     * constructor and is the only child added to this layout.
     */
    public final WebView webView;
    /**
     * Base for the data request built in loadGlobeData. setBackendBaseUrl stores it without
     * trailing slashes, so appending the path never yields a double slash; assigning the field
     * directly skips that step.
     */
    public String backendBaseUrl = "https://api.orbis.example";
    /**
     * Holds the last value passed to setRenderingEnabled. It is false until the first call, so a
     * newly built view loads no page and makes no network requests.
     */
    public boolean renderingEnabled;
    /**
     * Lets setRenderingEnabled choose between loading the page and toggling it. This class reads
     * it but never assigns it, so it stays false unless set through the public field. Until then,
     * every enable call loads the page again from scratch.
     */
    public boolean htmlLoaded;

    /**
     * Builds and configures the WebView entirely in code, so no layout resource is involved; the
     * attrs only reach the FrameLayout itself.
     */
    public QualetecGlobeView(Context context, AttributeSet attrs) {
        // Passing 0 as defStyleAttr means only the attributes in attrs and the theme defaults
        // style this layout.
        super(context, attrs, 0);

        // Created with this layout's Context, so the WebView shares its theme and resources.
        webView = new WebView(context);
        // Match-parent in both directions makes the globe cover the whole bounds of this view,
        // whatever size the parent gives it.
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);

        // Every setting is applied here, before any page exists, because the page is only loaded
        // later by setRenderingEnabled.
        WebSettings settings = webView.getSettings();
        // Required, because the page is script-driven end to end. Without it there would be no
        // map, no clustering and no data fetch, and the functions that evaluateJavascript calls
        // would not exist.
        settings.setJavaScriptEnabled(true);
        // Gives the page's scripts and the map library localStorage and sessionStorage.
        settings.setDomStorageEnabled(true);
        // With default caching, tiles, fonts and scripts already cached are reused while still
        // valid and fetched from the network otherwise.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLoadsImagesAutomatically(true);
        // File access stays off because the page arrives as a string and every resource it uses is
        // loaded over HTTPS.
        settings.setAllowFileAccess(false);
        // Lets media on the page start without a tap first.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Together with the next line, makes the page's viewport meta tag apply, so layout uses
        // the device width rather than a wide desktop width zoomed out.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Zoom is turned off at the WebView level on this and the next two lines, so pinch
        // gestures reach the map. The map zooms itself, both from gestures and from its + and -
        // buttons.
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        // Fixed at 100 percent, so the system font-size setting does not scale the page's
        // pixel-sized overlay text and popups.
        settings.setTextZoom(100);

        // Touch handling, chrome callbacks and page-load callbacks each come from their own class.
        // Only the page client is given this view, which exposes these public fields to it.
        webView.setOnTouchListener(new GlobeTouchListener());
        webView.setWebChromeClient(new GlobeChromeClient());
        webView.setWebViewClient(new GlobeWebViewClient(this));

        // Added as the only child before any page is loaded; loading waits for
        // setRenderingEnabled.
        addView(webView);
        // Transparent, so the parent's background shows through until the page paints its own dark
        // body.
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Updates the backend base URL used by the globe to load node/relay data.
     */
    public void setBackendBaseUrl(String value) {
        // Normalize URL to remove trailing slashes
        String normalized = value.replaceAll("/+\\z", "");
        // For example, "base//" is stored as "base", and "/" alone becomes an empty string. A
        // value without a trailing slash is stored unchanged, and a null value throws
        // NullPointerException from replaceAll. The new base only applies to the next
        // loadGlobeData call; data already on screen is not fetched again.
        backendBaseUrl = normalized;
    }

    /**
     * Enables or disables rendering. Rendering is disabled by default; the
     * globe page is only loaded the first time rendering is enabled.
     */
    public void setRenderingEnabled(boolean enabled) {
        // Stored before the branch, so the injected call below sends the new value.
        renderingEnabled = enabled;
        // There are three cases. Enabling before the page is marked loaded loads it. Any call
        // after it is marked loaded forwards the flag. Disabling before then does nothing, since
        // there is no page to hide. On the page, a false flag stops the rotation step and closes
        // any open popup, while the camera and data stay as they are.
        if (renderingEnabled && !htmlLoaded) {
            // Load the globe page
            String html = getGlobeHtml();
            // The https base URL gives the inline page a real origin, which its cors-mode fetch
            // sends, instead of an opaque one. Once the map style loads, auto-rotation starts.
            // Each animation frame adds 1.5 degrees per second of elapsed time to the center
            // longitude, so a 16 ms frame moves 0.024 degrees, and the longitude wraps past 180 to
            // -180. A frame more than 100 ms after the previous one moves nothing. Touch, drag or
            // any camera move pauses rotation until two seconds after the move ends. The
            // rotation's own jumpTo carries autoRotate in its event data, so those handlers ignore
            // it.
            webView.loadDataWithBaseURL("https://app.orbis.example",
                    html, "text/html", "UTF-8", null);
        } else if (htmlLoaded) {
            // Toggle visibility of already-loaded globe
            webView.evaluateJavascript(
                    "if(window.setGlobeVisible) setGlobeVisible(" + renderingEnabled + ");",
                    null);
        }
    }

    /**
     * Asks the loaded page to fetch the globe data from the backend.
     */
    public void loadGlobeData() {
        // A stored base of "B" gives "B/api/admin/globe-data". The field is read at call time, so
        // the latest setBackendBaseUrl value is always the one used.
        String dataUrl = backendBaseUrl + "/api/admin/globe-data";
        // JSONObject.quote wraps the URL in double quotes and escapes quotes, backslashes and
        // control characters, so the page receives it as a valid JavaScript string literal. The
        // page then fetches JSON and keeps only nodes and relays whose lat and lon (or long) are
        // finite numbers. It fills in defaults for load, name and region, then redraws. An HTTP
        // error or bad JSON changes the status line to "Failed to load data" and leaves the
        // earlier data in place. If the map sources have not been added yet, drawing waits for the
        // map's load event.
        webView.evaluateJavascript(
                "if(window.loadGlobeData) loadGlobeData(" + JSONObject.quote(dataUrl) + ");",
                null);
    }

    /**
     * Builds the whole page as one string: the map library loaded over the network, an overlay
     * with a status line and zoom, pause and reset buttons, and the script. Each node joins the
     * first cluster whose center lies within a box of 2.5 degrees below zoom 3, 1.0 below zoom 5,
     * and 0.3 otherwise, and that center becomes the running mean. Nodes at lon 10 and 11, lat 50,
     * merge at zoom 1.2 into one cluster at lon 10.5 with count 2. From zoom 5 on, such clusters
     * fan out on a 0.15-degree circle, here at lon 9.85 and 10.15. Every zoom event reclusters.
     */
    private static String getGlobeHtml() {
        // The connections layer is drawn from three kinds of arc. The first 20 relays each link to
        // the master point. Every relay links to its 5 nearest active nodes, or fewer if there are
        // fewer, by straight distance in degrees. Each relay also links to the next two relays in
        // list order. An arc is 33 points interpolated linearly in longitude and latitude, with
        // the longitude gap wrapped into -180..180, so a line from lon 170 to -170 steps 20
        // degrees east across 180 rather than 340 west. Tapping a dot pauses rotation, flies there
        // at zoom 4 or more, and opens a popup whose load, name and region text is HTML-escaped.
        return "\n" +
                "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "<meta charset=\"UTF-8\"/>\n" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>\n" +
                "<title>Orbis Globe</title>\n" +
                "<script src=\"https://unpkg.com/maplibre-gl@5.24.0/dist/maplibre-gl.js\"></script>\n" +
                "<link href=\"https://unpkg.com/maplibre-gl@5.24.0/dist/maplibre-gl.css\" rel=\"stylesheet\" />\n" +
                "<style>\n" +
                "  * { margin:0; padding:0; box-sizing:border-box; }\n" +
                "  html, body { width:100%; height:100%; overflow:hidden; background:#080a15; }\n" +
                "  #map { width:100% !important; height:100% !important; touch-action:none; }\n" +
                "  #ui { position:absolute; top:20px; left:20px; right:20px; display:flex; justify-content:space-between; align-items:flex-start; pointer-events:none; z-index:10; }\n" +
                "  #info { color:#00ff88; font-family:'Inter', sans-serif; font-size:16px; font-weight:700; text-shadow:0 2px 4px rgba(0,0,0,0.8); }\n" +
                "  #info .sub { color:#8a8f98; font-size:12px; font-weight:500; margin-top:4px; text-shadow:none; }\n" +
                "  #controls { display:flex; flex-direction:column; gap:8px; pointer-events:auto; }\n" +
                "  .btn { padding:4px 8px; border-radius:6px; font-size:11px; cursor:pointer; background:rgba(8,12,26,0.82); border:1px solid #4b5278; color:#d7ddff; backdrop-filter:blur(12px); }\n" +
                "  .btn.active { background:rgba(88,48,180,0.82); border-color:#c4b5fd88; color:#f3ecff; }\n" +
                "  .maplibregl-popup-content { background: rgba(12, 16, 32, 0.9) !important; backdrop-filter: blur(12px) !important; border: 1px solid #333344 !important; color: white !important; font-family: 'Inter', sans-serif !important; padding: 12px !important; border-radius: 8px !important; pointer-events:none;}\n" +
                "  .maplibregl-popup-tip { border-top-color: rgba(12, 16, 32, 0.9) !important; border-bottom-color: rgba(12, 16, 32, 0.9) !important; }\n" +
                "  .maplibregl-ctrl-bottom-right, .maplibregl-ctrl-bottom-left { display: none !important; }\n" +
                "  \n" +
                "  /* Prevent page scrolling when interacting with globe */\n" +
                "  #map * { \n" +
                "    touch-action: none !important; \n" +
                "    -webkit-touch-callout: none !important;\n" +
                "    -webkit-user-select: none !important;\n" +
                "    -khtml-user-select: none !important;\n" +
                "    -moz-user-select: none !important;\n" +
                "    -ms-user-select: none !important;\n" +
                "    user-select: none !important;\n" +
                "  }\n" +
                "</style>\n" +
                "</head>\n" +
                "<body>\n" +
                "<div id=\"ui\">\n" +
                "  <div id=\"info\">\n" +
                "    <div id=\"globe-title\">Global Network</div>\n" +
                "    <div class=\"sub\" id=\"globe-sub\">Loading data...</div>\n" +
                "  </div>\n" +
                "  <div id=\"controls\">\n" +
                "    <button class=\"btn\" onclick=\"map.zoomIn()\">+ Zoom</button>\n" +
                "    <button class=\"btn\" onclick=\"map.zoomOut()\">- Zoom</button>\n" +
                "    <button class=\"btn\" id=\"pause-btn\" onclick=\"toggleRotation()\">\u23f8\ufe0f Pause</button>\n" +
                "    <button class=\"btn\" onclick=\"map.jumpTo({center:[-40,25],zoom:1.2})\">\u2302 Reset</button>\n" +
                "  </div>\n" +
                "</div>\n" +
                "<div id=\"map\"></div>\n" +
                "\n" +
                "<script>\n" +
                "let nodes = [];\n" +
                "let relays = [];\n" +
                "let currentZoom = 1.2;\n" +
                "let isRotationPaused = false;\n" +
                "window.isGlobeVisible = true;\n" +
                "\n" +
                "const MASTER = { lon: -122.9890, lat: 45.5230 };\n" +
                "\n" +
                "function toggleRotation() {\n" +
                "  isRotationPaused = !isRotationPaused;\n" +
                "  const btn = document.getElementById('pause-btn');\n" +
                "  btn.textContent = isRotationPaused ? '\u25b6\ufe0f Resume' : '\u23f8\ufe0f Pause';\n" +
                "  btn.className = isRotationPaused ? 'btn active' : 'btn';\n" +
                "}\n" +
                "\n" +
                "function escapeHtml(s) {\n" +
                "  return String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/\"/g, '&quot;').replace(/'/g, '&#39;');\n" +
                "}\n" +
                "\n" +
                "// Dynamic clustering based on zoom level\n" +
                "function clusterNodes(nodes, zoom) {\n" +
                "  const clusterDist = zoom < 3 ? 2.5 : zoom < 5 ? 1.0 : 0.3;\n" +
                "  const clusters = [];\n" +
                "  \n" +
                "  for (const node of nodes) {\n" +
                "    const existing = clusters.find(c => \n" +
                "      Math.abs(c.lon - node.lon) < clusterDist && \n" +
                "      Math.abs(c.lat - node.lat) < clusterDist\n" +
                "    );\n" +
                "    \n" +
                "    if (existing) {\n" +
                "      const prevCount = existing.count;\n" +
                "      existing.count++;\n" +
                "      existing.nodes.push(node);\n" +
                "      if (node.active) existing.hasActive = true;\n" +
                "      existing.lon = (existing.lon * prevCount + node.lon) / existing.count;\n" +
                "      existing.lat = (existing.lat * prevCount + node.lat) / existing.count;\n" +
                "    } else {\n" +
                "      clusters.push({\n" +
                "        lon: node.lon,\n" +
                "        lat: node.lat,\n" +
                "        count: 1,\n" +
                "        nodes: [node],\n" +
                "        hasActive: !!node.active\n" +
                "      });\n" +
                "    }\n" +
                "  }\n" +
                "  \n" +
                "  // From zoom 5 on, expand clusters that have multiple nodes at same location (then under\n" +
                "  // 0.3 degrees apart), so offline nodes can be reviewed individually\n" +
                "  const expandedClusters = [];\n" +
                "  for (const cluster of clusters) {\n" +
                "    if (cluster.count === 1 || zoom < 5) {\n" +
                "      expandedClusters.push(cluster);\n" +
                "    } else {\n" +
                "      // Create a small circle of nodes around the cluster center\n" +
                "      const radius = 0.15; // degrees (about 10-15km)\n" +
                "      const angleStep = (2 * Math.PI) / cluster.count;\n" +
                "      cluster.nodes.forEach((node, idx) => {\n" +
                "        const angle = idx * angleStep;\n" +
                "        expandedClusters.push({\n" +
                "          lon: cluster.lon + radius * Math.cos(angle),\n" +
                "          lat: cluster.lat + radius * Math.sin(angle),\n" +
                "          count: 1,\n" +
                "          nodes: [node],\n" +
                "          hasActive: !!node.active\n" +
                "        });\n" +
                "      });\n" +
                "    }\n" +
                "  }\n" +
                "  \n" +
                "  return expandedClusters;\n" +
                "}\n" +
                "\n" +
                "// Generate great circle arc\n" +
                "function getGreatCircleArc(lon1, lat1, lon2, lat2, segments = 32) {\n" +
                "  const coords = [];\n" +
                "  for (let i = 0; i <= segments; i++) {\n" +
                "    const t = i / segments;\n" +
                "    const lat = lat1 + (lat2 - lat1) * t;\n" +
                "    let dLon = lon2 - lon1;\n" +
                "    if (dLon > 180) dLon -= 360;\n" +
                "    if (dLon < -180) dLon += 360;\n" +
                "    const lon = lon1 + dLon * t;\n" +
                "    coords.push([lon, lat]);\n" +
                "  }\n" +
                "  return coords;\n" +
                "}\n" +
                "\n" +
                "const map = new maplibregl.Map({\n" +
                "  container: 'map',\n" +
                "  style: {\n" +
                "    version: 8,\n" +
                "    glyphs: 'https://demotiles.maplibre.org/font/{fontstack}/{range}.pbf',\n" +
                "    sources: { \n" +
                "      'osm-raster': { type: 'raster', tiles: ['https://tile.openstreetmap.org/{z}/{x}/{y}.png'], tileSize: 256, maxzoom: 19 },\n" +
                "      satellite: { type: 'raster', tiles: ['https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}'], tileSize: 256, maxzoom: 19 },\n" +
                "      'openmaptiles': { type: 'vector', tiles: ['https://tiles.openfreemap.org/planet/{z}/{x}/{y}.pbf'], maxzoom: 14 }\n" +
                "    },\n" +
                "    layers: [\n" +
                "      { id: 'satellite', type: 'raster', source: 'satellite', paint: { 'raster-opacity': ['interpolate', ['linear'], ['zoom'], 0, 0.8, 8, 0.6, 12, 0.4] } },\n" +
                "      { id: 'osm-overlay', type: 'raster', source: 'osm-raster', paint: { 'raster-opacity': ['interpolate', ['linear'], ['zoom'], 0, 0.3, 8, 0.5, 12, 0.7, 16, 0.85] } },\n" +
                "      { id: 'water', type: 'fill', source: 'openmaptiles', 'source-layer': 'water', filter: ['==', ['geometry-type'], 'Polygon'], paint: { 'fill-color': '#4a90e2', 'fill-opacity': ['interpolate', ['linear'], ['zoom'], 0, 0.3, 8, 0.5, 12, 0.7] } },\n" +
                "      { id: 'buildings', type: 'fill-extrusion', source: 'openmaptiles', 'source-layer': 'building', minzoom: 13, paint: { 'fill-extrusion-color': ['interpolate', ['linear'], ['get', 'render_height'], 0, '#d4d4d8', 50, '#a1a1aa', 100, '#71717a'], 'fill-extrusion-height': ['interpolate', ['linear'], ['zoom'], 13, 0, 14, ['*', ['get', 'render_height'], 0.5], 16, ['get', 'render_height']], 'fill-extrusion-base': ['get', 'render_min_height'], 'fill-extrusion-opacity': ['interpolate', ['linear'], ['zoom'], 13, 0, 14, 0.6, 16, 0.9] } },\n" +
                "      { id: 'place-labels', type: 'symbol', source: 'openmaptiles', 'source-layer': 'place', minzoom: 3, layout: { 'text-field': ['get', 'name'], 'text-font': ['Noto Sans Regular'], 'text-size': ['interpolate', ['linear'], ['zoom'], 3, 10, 8, 14, 12, 18], 'text-anchor': 'center', 'text-offset': [0, 0.5] }, paint: { 'text-color': '#ffffff', 'text-halo-color': '#000000', 'text-halo-width': 2, 'text-halo-blur': 1 } }\n" +
                "    ]\n" +
                "  },\n" +
                "  center: [-40, 25], zoom: 1.2, minZoom: 0.5, maxZoom: 18, interactive: true, attributionControl: false\n" +
                "});\n" +
                "\n" +
                "// Prevent page scrolling when interacting with globe\n" +
                "const mapContainer = document.getElementById('map');\n" +
                "const preventScroll = (e) => {\n" +
                "  e.preventDefault();\n" +
                "  e.stopPropagation();\n" +
                "  return false;\n" +
                "};\n" +
                "\n" +
                "// Add comprehensive touch and scroll prevention\n" +
                "mapContainer.addEventListener('touchstart', preventScroll, { passive: false });\n" +
                "mapContainer.addEventListener('touchmove', preventScroll, { passive: false });\n" +
                "mapContainer.addEventListener('touchend', preventScroll, { passive: false });\n" +
                "mapContainer.addEventListener('wheel', preventScroll, { passive: false });\n" +
                "mapContainer.addEventListener('mousewheel', preventScroll, { passive: false });\n" +
                "mapContainer.addEventListener('DOMMouseScroll', preventScroll, { passive: false });\n" +
                "\n" +
                "// Prevent context menu and text selection\n" +
                "mapContainer.addEventListener('contextmenu', preventScroll, { passive: false });\n" +
                "mapContainer.addEventListener('selectstart', preventScroll, { passive: false });\n" +
                "\n" +
                "const popup = new maplibregl.Popup({ closeButton: false, closeOnClick: true, offset: 15 });\n" +
                "\n" +
                "map.on('style.load', () => {\n" +
                "  map.setProjection({ type: 'globe' });\n" +
                "  \n" +
                "  map.addSource('connections', { type: 'geojson', data: { type: 'FeatureCollection', features: [] } });\n" +
                "  map.addSource('nodes-clustered', { type: 'geojson', data: { type: 'FeatureCollection', features: [] } });\n" +
                "  map.addSource('relays-layer', { type: 'geojson', data: { type: 'FeatureCollection', features: [] } });\n" +
                "  map.addSource('master-layer', { type: 'geojson', data: { type: 'Feature', geometry: { type: 'Point', coordinates: [MASTER.lon, MASTER.lat] } } });\n" +
                "\n" +
                "  map.addLayer({ \n" +
                "    id: 'connections-layer', \n" +
                "    type: 'line', \n" +
                "    source: 'connections', \n" +
                "    paint: { \n" +
                "      'line-color': ['get', 'color'], \n" +
                "      'line-width': ['get', 'width'], \n" +
                "      'line-opacity': ['get', 'opacity'] \n" +
                "    } \n" +
                "  });\n" +
                "\n" +
                "  map.addLayer({ \n" +
                "    id: 'nodes-dots', \n" +
                "    type: 'circle', \n" +
                "    source: 'nodes-clustered', \n" +
                "    paint: { \n" +
                "      'circle-color': ['case', ['get', 'hasActive'], '#00ff88', '#5a5a9a'], \n" +
                "      'circle-radius': [\n" +
                "        'interpolate', ['linear'], ['zoom'],\n" +
                "        1, ['+', 4, ['*', 1.5, ['log10', ['+', ['get', 'count'], 1]]]],\n" +
                "        5, ['+', 5, ['*', 2, ['log10', ['+', ['get', 'count'], 1]]]],\n" +
                "        10, ['+', 6, ['*', 2.5, ['log10', ['+', ['get', 'count'], 1]]]]\n" +
                "      ],\n" +
                "      'circle-opacity': 0.85,\n" +
                "      'circle-stroke-width': 1.5,\n" +
                "      'circle-stroke-color': ['case', ['get', 'hasActive'], '#00d4aa', '#4a4a8a']\n" +
                "    } \n" +
                "  });\n" +
                "\n" +
                "  map.addLayer({ \n" +
                "    id: 'relays-dots', \n" +
                "    type: 'circle', \n" +
                "    source: 'relays-layer', \n" +
                "    paint: { \n" +
                "      'circle-color': '#a78bfa', \n" +
                "      'circle-radius': [\n" +
                "        'interpolate', ['linear'], ['zoom'],\n" +
                "        1, 6,\n" +
                "        5, 8,\n" +
                "        10, 10\n" +
                "      ],\n" +
                "      'circle-stroke-width': 2, \n" +
                "      'circle-stroke-color': '#6030c0',\n" +
                "      'circle-opacity': 0.95\n" +
                "    } \n" +
                "  });\n" +
                "\n" +
                "  map.addLayer({ \n" +
                "    id: 'master-dot', \n" +
                "    type: 'circle', \n" +
                "    source: 'master-layer', \n" +
                "    paint: { \n" +
                "      'circle-color': '#fbbf24', \n" +
                "      'circle-radius': [\n" +
                "        'interpolate', ['linear'], ['zoom'],\n" +
                "        1, 8,\n" +
                "        5, 10,\n" +
                "        10, 12\n" +
                "      ],\n" +
                "      'circle-stroke-width': 2.5, \n" +
                "      'circle-stroke-color': '#f59e0b',\n" +
                "      'circle-opacity': 1.0\n" +
                "    } \n" +
                "  });\n" +
                "\n" +
                "  // Track zoom for dynamic clustering\n" +
                "  map.on('zoom', () => {\n" +
                "    currentZoom = map.getZoom();\n" +
                "    updateClusters();\n" +
                "  });\n" +
                "\n" +
                "  ['nodes-dots', 'relays-dots', 'master-dot'].forEach(id => {\n" +
                "    map.on('click', id, (e) => {\n" +
                "      isRotationPaused = true; // Pause rotation when clicking items\n" +
                "      const btn = document.getElementById('pause-btn');\n" +
                "      btn.textContent = '\u25b6\ufe0f Resume';\n" +
                "      btn.className = 'btn active';\n" +
                "      const p = e.features[0].properties; \n" +
                "      const coords = e.features[0].geometry.coordinates;\n" +
                "      let html = '';\n" +
                "      \n" +
                "      if (id === 'nodes-dots') {\n" +
                "        // App view - hide IDs/IPs but show load metrics for node selection\n" +
                "        if (p.count > 1) {\n" +
                "          html = '<div style=\"font-weight:800;margin-bottom:4px;color:#00ff88;font-size:13px;\">\ud83d\udccd ' + p.count + ' Nodes</div><div style=\"color:#7070a0;font-size:11px;\">Status: ' + (p.hasActive?'Active':'Offline') + '</div>';\n" +
                "        } else {\n" +
                "          html = '<div style=\"font-weight:800;margin-bottom:4px;color:#00ff88;font-size:13px;\">\ud83d\udccd Node</div><div style=\"color:#7070a0;font-size:11px;\">Status: ' + (p.hasActive?'Active':'Offline') + '</div><div style=\"color:#7070a0;font-size:11px;\">Load: ' + escapeHtml(p.load || 'Low') + '</div>';\n" +
                "        }\n" +
                "      }\n" +
                "      if (id === 'relays-dots') html = '<div style=\"font-weight:800;margin-bottom:4px;color:#a78bfa;font-size:13px;\">\u2b21 ' + escapeHtml(p.name) + '</div><div style=\"color:#7070a0;font-size:11px;\">Region: ' + escapeHtml(p.region||'\u2014') + '</div>';\n" +
                "      if (id === 'master-dot') html = '<div style=\"font-weight:800;color:#fbbf24;font-size:13px;\">\u2b50 Orbis Master</div><div style=\"color:#7070a0;font-size:11px;\">Region: US-West</div>';\n" +
                "      \n" +
                "      map.flyTo({ center: coords, zoom: Math.max(4, map.getZoom()), duration: 1200 });\n" +
                "      popup.setLngLat(coords).setHTML(html).addTo(map);\n" +
                "    });\n" +
                "  });\n" +
                "\n" +
                "  startAutoRotate();\n" +
                "});\n" +
                "\n" +
                "let animationFrameId = null;\n" +
                "let centerRotateLon = -40;\n" +
                "let isUserInteracting = false;\n" +
                "let autoRotateLastTime = 0;\n" +
                "let interactionTimer = null;\n" +
                "\n" +
                "// CRITICAL: ANY interaction should IMMEDIATELY pause rotation\n" +
                "const startInteraction = (e) => {\n" +
                "  if (e.autoRotate) return;\n" +
                "  clearTimeout(interactionTimer);\n" +
                "  isUserInteracting = true;\n" +
                "  centerRotateLon = map.getCenter().lng;\n" +
                "};\n" +
                "\n" +
                "const endInteraction = (e) => {\n" +
                "  if (e.autoRotate) return;\n" +
                "  centerRotateLon = map.getCenter().lng;\n" +
                "  clearTimeout(interactionTimer);\n" +
                "  interactionTimer = setTimeout(() => { isUserInteracting = false; }, 2000);\n" +
                "};\n" +
                "\n" +
                "// Start interaction events - INSTANT pause\n" +
                "map.on('touchstart', startInteraction);\n" +
                "map.on('dragstart', startInteraction);\n" +
                "map.on('movestart', startInteraction); // ANY movement but the rotation's own starts interaction\n" +
                "\n" +
                "// CONTINUOUS sync during interaction - prevents snap-back\n" +
                "map.on('drag', () => { centerRotateLon = map.getCenter().lng; });\n" +
                "map.on('move', () => { centerRotateLon = map.getCenter().lng; }); // ANY movement syncs position\n" +
                "\n" +
                "// End interaction events\n" +
                "map.on('touchend', endInteraction);\n" +
                "map.on('dragend', endInteraction);\n" +
                "map.on('moveend', endInteraction);\n" +
                "\n" +
                "function startAutoRotate() {\n" +
                "  const animate = (time) => {\n" +
                "    animationFrameId = requestAnimationFrame(animate);\n" +
                "    const dt = time - autoRotateLastTime;\n" +
                "    autoRotateLastTime = time;\n" +
                "    if (!isUserInteracting && !isRotationPaused && window.isGlobeVisible && dt < 100) {\n" +
                "      centerRotateLon += (dt / 1000) * 1.5;\n" +
                "      if (centerRotateLon > 180) centerRotateLon -= 360;\n" +
                "      map.jumpTo({ center: [centerRotateLon, map.getCenter().lat], zoom: map.getZoom() }, { autoRotate: true });\n" +
                "    }\n" +
                "  };\n" +
                "  autoRotateLastTime = performance.now();\n" +
                "  animationFrameId = requestAnimationFrame(animate);\n" +
                "}\n" +
                "\n" +
                "window.loadGlobeData = function(url) {\n" +
                "  console.log('[Globe] Loading data from:', url);\n" +
                "  fetch(url, {\n" +
                "    method: 'GET',\n" +
                "    headers: {\n" +
                "      'Accept': 'application/json',\n" +
                "      'Content-Type': 'application/json'\n" +
                "    },\n" +
                "    mode: 'cors',\n" +
                "    cache: 'no-cache'\n" +
                "  }).then(r=>{\n" +
                "    console.log('[Globe] Response status:', r.status);\n" +
                "    if (!r.ok) throw new Error('HTTP ' + r.status);\n" +
                "    return r.json();\n" +
                "  }).then(d=>{\n" +
                "    console.log('[Globe] Received data:', JSON.stringify(d).substring(0, 200));\n" +
                "    // Process nodes - support both 'lon' and 'long' field names\n" +
                "    const rawNodes = d.nodes || [];\n" +
                "    console.log('[Globe] Raw nodes count:', rawNodes.length);\n" +
                "    nodes = rawNodes.filter(n => {\n" +
                "      const hasLat = Number.isFinite(n.lat);\n" +
                "      const hasLon = Number.isFinite(n.lon) || Number.isFinite(n.long);\n" +
                "      return hasLat && hasLon;\n" +
                "    }).map(n => ({\n" +
                "      lat: n.lat,\n" +
                "      lon: Number.isFinite(n.lon) ? n.lon : n.long,\n" +
                "      active: !!n.active,\n" +
                "      load: n.load || 'Low'\n" +
                "    }));\n" +
                "    console.log('[Globe] Filtered nodes count:', nodes.length);\n" +
                "    \n" +
                "    // Process relays - support both 'lon' and 'long' field names\n" +
                "    const rawRelays = d.relays || [];\n" +
                "    console.log('[Globe] Raw relays count:', rawRelays.length);\n" +
                "    relays = rawRelays.filter(r => {\n" +
                "      const hasLat = Number.isFinite(r.lat);\n" +
                "      const hasLon = Number.isFinite(r.lon) || Number.isFinite(r.long);\n" +
                "      return hasLat && hasLon;\n" +
                "    }).map(r => ({\n" +
                "      lat: r.lat,\n" +
                "      lon: Number.isFinite(r.lon) ? r.lon : r.long,\n" +
                "      name: r.name || 'Relay',\n" +
                "      region: r.region || ''\n" +
                "    }));\n" +
                "    console.log('[Globe] Filtered relays count:', relays.length);\n" +
                "    \n" +
                "    // Wait for the map's sources, which style.load adds, before updating\n" +
                "    if (map.getSource('nodes-clustered')) {\n" +
                "      console.log('[Globe] Map loaded, updating clusters');\n" +
                "      updateClusters();\n" +
                "      updateConnections();\n" +
                "    } else {\n" +
                "      console.log('[Globe] Map not loaded, waiting...');\n" +
                "      map.once('load', () => {\n" +
                "        console.log('[Globe] Map loaded (delayed), updating clusters');\n" +
                "        updateClusters();\n" +
                "        updateConnections();\n" +
                "      });\n" +
                "    }\n" +
                "  }).catch(e=>{\n" +
                "    console.error('[Globe] Failed to load data:', e);\n" +
                "    document.getElementById('globe-sub').innerHTML = '<span style=\"color:#ff4757\">Failed to load data</span>';\n" +
                "  });\n" +
                "};\n" +
                "\n" +
                "function updateClusters() {\n" +
                "  if (nodes.length === 0) {\n" +
                "    document.getElementById('globe-sub').innerHTML = '<span style=\"color:#ff4757\">No nodes available</span>';\n" +
                "    // Still show master and relays even if no nodes\n" +
                "    const source = map.getSource('nodes-clustered');\n" +
                "    if (source) {\n" +
                "      source.setData({ type:'FeatureCollection', features: [] });\n" +
                "    }\n" +
                "    \n" +
                "    const relaySource = map.getSource('relays-layer');\n" +
                "    if (relaySource) {\n" +
                "      const relayFeatures = relays.map(r=>({\n" +
                "        type:'Feature',\n" +
                "        geometry:{type:'Point',coordinates:[r.lon,r.lat]},\n" +
                "        properties:{name:r.name,region:r.region}\n" +
                "      }));\n" +
                "      relaySource.setData({ type:'FeatureCollection', features: relayFeatures });\n" +
                "    }\n" +
                "    return;\n" +
                "  }\n" +
                "  \n" +
                "  const clusters = clusterNodes(nodes, currentZoom);\n" +
                "  const activeCount = nodes.filter(n=>n.active).length;\n" +
                "  document.getElementById('globe-sub').innerHTML = '<span style=\"color:#00d4aa\">' + activeCount + '</span> active &middot; ' + Math.max(0,nodes.length-activeCount) + ' offline &middot; zoom ' + currentZoom.toFixed(1) + 'x';\n" +
                "  \n" +
                "  const source = map.getSource('nodes-clustered');\n" +
                "  if (!source) return;\n" +
                "  \n" +
                "  const nodeFeatures = clusters.map(c=>({\n" +
                "    type:'Feature',\n" +
                "    geometry:{type:'Point',coordinates:[c.lon,c.lat]},\n" +
                "    properties:{\n" +
                "      count: c.count,\n" +
                "      hasActive: c.hasActive,\n" +
                "      load: c.count === 1 ? (c.nodes[0].load || 'Low') : 'Mixed'\n" +
                "    }\n" +
                "  }));\n" +
                "  \n" +
                "  source.setData({ type:'FeatureCollection', features: nodeFeatures });\n" +
                "  \n" +
                "  const relaySource = map.getSource('relays-layer');\n" +
                "  if (!relaySource) return;\n" +
                "  \n" +
                "  const relayFeatures = relays.map(r=>({\n" +
                "    type:'Feature',\n" +
                "    geometry:{type:'Point',coordinates:[r.lon,r.lat]},\n" +
                "    properties:{name:r.name,region:r.region}\n" +
                "  }));\n" +
                "  \n" +
                "  relaySource.setData({ type:'FeatureCollection', features: relayFeatures });\n" +
                "}\n" +
                "\n" +
                "function updateConnections() {\n" +
                "  if (!map.getSource('connections')) return;\n" +
                "  \n" +
                "  const active = nodes.filter(n => n.active);\n" +
                "  const arcFeatures = [];\n" +
                "  \n" +
                "  // Master to Relays (golden lines)\n" +
                "  relays.slice(0, 20).forEach(r => {\n" +
                "    arcFeatures.push({\n" +
                "      type: 'Feature',\n" +
                "      geometry: { type: 'LineString', coordinates: getGreatCircleArc(r.lon, r.lat, MASTER.lon, MASTER.lat) },\n" +
                "      properties: { color: '#fbbf24', width: 1.5, opacity: 0.6 }\n" +
                "    });\n" +
                "  });\n" +
                "\n" +
                "  // Relays to nearest active nodes (purple lines)\n" +
                "  relays.forEach(relay => {\n" +
                "    const nearestNodes = [...active]\n" +
                "      .sort((a, b) => {\n" +
                "        const distA = Math.hypot(a.lon - relay.lon, a.lat - relay.lat);\n" +
                "        const distB = Math.hypot(b.lon - relay.lon, b.lat - relay.lat);\n" +
                "        return distA - distB;\n" +
                "      })\n" +
                "      .slice(0, 5);\n" +
                "\n" +
                "    nearestNodes.forEach(n => {\n" +
                "      arcFeatures.push({\n" +
                "        type: 'Feature',\n" +
                "        geometry: { type: 'LineString', coordinates: getGreatCircleArc(relay.lon, relay.lat, n.lon, n.lat) },\n" +
                "        properties: { color: '#a78bfa', width: 1, opacity: 0.4 }\n" +
                "      });\n" +
                "    });\n" +
                "  });\n" +
                "\n" +
                "  // Relay to relay mesh (light purple)\n" +
                "  for (let i = 0; i < relays.length; i++) {\n" +
                "    for (let j = i + 1; j < Math.min(relays.length, i + 3); j++) {\n" +
                "      arcFeatures.push({\n" +
                "        type: 'Feature',\n" +
                "        geometry: { type: 'LineString', coordinates: getGreatCircleArc(relays[i].lon, relays[i].lat, relays[j].lon, relays[j].lat) },\n" +
                "        properties: { color: '#9d7ef5', width: 1, opacity: 0.25 }\n" +
                "      });\n" +
                "    }\n" +
                "  }\n" +
                "  \n" +
                "  map.getSource('connections').setData({ type: 'FeatureCollection', features: arcFeatures });\n" +
                "}\n" +
                "\n" +
                "window.setGlobeVisible = function(v) {\n" +
                "  window.isGlobeVisible = v;\n" +
                "  if(!v && popup.isOpen()) popup.remove();\n" +
                "};\n" +
                "</script>\n" +
                "</body>\n" +
                "</html>\n";
    }
}
