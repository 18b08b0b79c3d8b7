// Stand-in data for AMap search (its jar only talks to AMap's own servers): the small Hong Kong place
// table that the PoiSearch and GeocodeSearch stand-ins search. Positions are WGS-84, to about 100 m.
package com.amap.api.services.core;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class HkPlaceTable {

    public static final String CITY = "香港特別行政區";
    public static final String CITY_CODE = "1852";

    /** The region's 18 districts, in the order of their codes 810001 to 810018. */
    private static final List<String> DISTRICTS = Arrays.asList(
            "中西區", "灣仔區", "東區", "南區", "油尖旺區", "深水埗區", "九龍城區", "黃大仙區", "觀塘區",
            "荃灣區", "屯門區", "元朗區", "北區", "大埔區", "西貢區", "沙田區", "葵青區", "離島區");

    public static final class Place {
        public final String name;
        /** 地鐵站, 地標, 商場, 醫院, 交通, 隧道 or 道路. */
        public final String category;
        public final String district;
        public final String area;
        public final String road;
        public final String address;
        public final double latitude;
        public final double longitude;
        private final String matchName;
        private final String matchAddress;

        Place(String name, String category, String district, String area, String road, String address,
              double latitude, double longitude) {
            this.name = name;
            this.category = category;
            this.district = district;
            this.area = area;
            this.road = road;
            this.address = address;
            this.latitude = latitude;
            this.longitude = longitude;
            this.matchName = normalise(name);
            this.matchAddress = normalise(address + " " + road + " " + area);
        }

        public String adCode() {
            return String.format(Locale.ROOT, "8100%02d", DISTRICTS.indexOf(district) + 1);
        }

        /** Whether the place is an area or building rather than a station, road or tunnel. */
        public boolean isArea() {
            return category.equals("地標") || category.equals("商場") || category.equals("醫院");
        }
    }

    public static final List<Place> PLACES = Collections.unmodifiableList(Arrays.asList(
            // MTR stations
            new Place("中環站", "地鐵站", "中西區", "中環", "德輔道中", "中環德輔道中", 22.2819, 114.1580),
            new Place("香港站", "地鐵站", "中西區", "中環", "港景街", "中環港景街", 22.2849, 114.1582),
            new Place("金鐘站", "地鐵站", "中西區", "金鐘", "金鐘道", "金鐘金鐘道", 22.2790, 114.1646),
            new Place("灣仔站", "地鐵站", "灣仔區", "灣仔", "軒尼詩道", "灣仔軒尼詩道", 22.2774, 114.1731),
            new Place("銅鑼灣站", "地鐵站", "灣仔區", "銅鑼灣", "軒尼詩道", "銅鑼灣軒尼詩道", 22.2803, 114.1836),
            new Place("北角站", "地鐵站", "東區", "北角", "英皇道", "北角英皇道", 22.2911, 114.2003),
            new Place("尖沙咀站", "地鐵站", "油尖旺區", "尖沙咀", "彌敦道", "尖沙咀彌敦道", 22.2974, 114.1722),
            new Place("佐敦站", "地鐵站", "油尖旺區", "佐敦", "彌敦道", "佐敦彌敦道", 22.3049, 114.1716),
            new Place("油麻地站", "地鐵站", "油尖旺區", "油麻地", "彌敦道", "油麻地彌敦道", 22.3128, 114.1707),
            new Place("旺角站", "地鐵站", "油尖旺區", "旺角", "彌敦道", "旺角彌敦道", 22.3193, 114.1694),
            new Place("太子站", "地鐵站", "油尖旺區", "太子", "彌敦道", "太子彌敦道", 22.3248, 114.1683),
            new Place("深水埗站", "地鐵站", "深水埗區", "深水埗", "長沙灣道", "深水埗長沙灣道", 22.3306, 114.1622),
            new Place("九龍塘站", "地鐵站", "九龍城區", "九龍塘", "窩打老道", "九龍塘窩打老道", 22.3369, 114.1762),
            new Place("黃大仙站", "地鐵站", "黃大仙區", "黃大仙", "龍翔道", "黃大仙龍翔道", 22.3417, 114.1938),
            new Place("九龍灣站", "地鐵站", "觀塘區", "九龍灣", "偉業街", "九龍灣偉業街", 22.3233, 114.2141),
            new Place("觀塘站", "地鐵站", "觀塘區", "觀塘", "觀塘道", "觀塘觀塘道", 22.3122, 114.2262),
            new Place("紅磡站", "地鐵站", "九龍城區", "紅磡", "暢運道", "紅磡暢運道", 22.3029, 114.1817),
            new Place("荃灣站", "地鐵站", "荃灣區", "荃灣", "西樓角路", "荃灣西樓角路", 22.3737, 114.1177),
            new Place("葵芳站", "地鐵站", "葵青區", "葵芳", "興芳路", "葵芳興芳路", 22.3571, 114.1313),
            new Place("沙田站", "地鐵站", "沙田區", "沙田", "沙田正街", "沙田沙田正街", 22.3822, 114.1872),
            new Place("大埔墟站", "地鐵站", "大埔區", "大埔", "大埔太和路", "大埔大埔太和路", 22.4447, 114.1705),
            new Place("上水站", "地鐵站", "北區", "上水", "新運路", "上水新運路", 22.5013, 114.1279),
            new Place("元朗站", "地鐵站", "元朗區", "元朗", "青山公路－元朗段", "元朗青山公路－元朗段", 22.4461, 114.0347),
            new Place("屯門站", "地鐵站", "屯門區", "屯門", "屯門鄉事會路", "屯門屯門鄉事會路", 22.3950, 113.9733),
            new Place("將軍澳站", "地鐵站", "西貢區", "將軍澳", "唐德街", "將軍澳唐德街", 22.3075, 114.2600),
            new Place("東涌站", "地鐵站", "離島區", "東涌", "達東路", "東涌達東路", 22.2892, 113.9414),
            // Landmarks, malls, hospitals, piers
            new Place("香港會議展覽中心", "地標", "灣仔區", "灣仔", "博覽道", "灣仔博覽道1號", 22.2830, 114.1733),
            new Place("香港大球場", "地標", "灣仔區", "掃桿埔", "東院道", "掃桿埔東院道55號", 22.2697, 114.1865),
            new Place("香港大學", "地標", "中西區", "薄扶林", "薄扶林道", "薄扶林薄扶林道", 22.2830, 114.1371),
            new Place("黃大仙祠", "地標", "黃大仙區", "黃大仙", "龍翔道", "黃大仙竹園村2號", 22.3424, 114.1934),
            new Place("時代廣場", "商場", "灣仔區", "銅鑼灣", "勿地臣街", "銅鑼灣勿地臣街1號", 22.2782, 114.1822),
            new Place("太古城中心", "商場", "東區", "鰂魚涌", "太古城道", "鰂魚涌太古城道18號", 22.2866, 114.2175),
            new Place("海港城", "商場", "油尖旺區", "尖沙咀", "廣東道", "尖沙咀廣東道3-27號", 22.2953, 114.1683),
            new Place("朗豪坊", "商場", "油尖旺區", "旺角", "亞皆老街", "旺角亞皆老街8號", 22.3177, 114.1685),
            new Place("又一城", "商場", "九龍城區", "九龍塘", "達之路", "九龍塘達之路80號", 22.3373, 114.1745),
            new Place("新城市廣場", "商場", "沙田區", "沙田", "沙田正街", "沙田沙田正街18號", 22.3823, 114.1889),
            new Place("伊利沙伯醫院", "醫院", "油尖旺區", "油麻地", "加士居道", "油麻地加士居道30號", 22.3090, 114.1747),
            new Place("瑪麗醫院", "醫院", "南區", "薄扶林", "薄扶林道", "薄扶林薄扶林道102號", 22.2700, 114.1311),
            new Place("尖沙咀天星碼頭", "交通", "油尖旺區", "尖沙咀", "梳士巴利道", "尖沙咀梳士巴利道", 22.2939, 114.1685),
            new Place("啟德郵輪碼頭", "交通", "九龍城區", "啟德", "承豐道", "啟德承豐道33號", 22.3061, 114.2137),
            new Place("香港國際機場", "交通", "離島區", "赤鱲角", "翔天路", "赤鱲角翔天路1號", 22.3080, 113.9185),
            // Tunnels and bridges
            new Place("紅磡海底隧道", "隧道", "九龍城區", "紅磡", "紅磡海底隧道", "紅磡海底隧道收費廣場", 22.3025, 114.1797),
            new Place("西區海底隧道", "隧道", "油尖旺區", "西九龍", "西區海底隧道", "西九龍西區海底隧道收費廣場", 22.3082, 114.1627),
            new Place("東區海底隧道", "隧道", "觀塘區", "茶果嶺", "東區海底隧道", "茶果嶺東區海底隧道收費廣場", 22.3030, 114.2303),
            new Place("獅子山隧道", "隧道", "沙田區", "大圍", "獅子山隧道公路", "大圍獅子山隧道公路收費廣場", 22.3650, 114.1790),
            new Place("大老山隧道", "隧道", "沙田區", "小瀝源", "大老山公路", "小瀝源大老山公路", 22.3640, 114.2070),
            new Place("香港仔隧道", "隧道", "灣仔區", "跑馬地", "香港仔隧道", "跑馬地香港仔隧道", 22.2660, 114.1830),
            new Place("青馬大橋", "隧道", "荃灣區", "馬灣", "青嶼幹線", "馬灣青嶼幹線", 22.3505, 114.0744),
            // Main roads
            new Place("告士打道", "道路", "灣仔區", "灣仔", "告士打道", "灣仔告士打道", 22.2805, 114.1775),
            new Place("皇后大道中", "道路", "中西區", "中環", "皇后大道中", "中環皇后大道中", 22.2818, 114.1555),
            new Place("東區走廊", "道路", "東區", "北角", "東區走廊", "北角東區走廊", 22.2920, 114.1960),
            new Place("窩打老道", "道路", "油尖旺區", "油麻地", "窩打老道", "油麻地窩打老道", 22.3200, 114.1740),
            new Place("太子道西", "道路", "九龍城區", "九龍城", "太子道西", "九龍城太子道西", 22.3260, 114.1800),
            new Place("西九龍公路", "道路", "油尖旺區", "大角咀", "西九龍公路", "大角咀西九龍公路", 22.3190, 114.1600),
            new Place("荔枝角道", "道路", "深水埗區", "長沙灣", "荔枝角道", "長沙灣荔枝角道", 22.3340, 114.1530),
            new Place("龍翔道", "道路", "黃大仙區", "樂富", "龍翔道", "樂富龍翔道", 22.3410, 114.1850),
            new Place("觀塘繞道", "道路", "觀塘區", "九龍灣", "觀塘繞道", "九龍灣觀塘繞道", 22.3200, 114.2100),
            new Place("吐露港公路", "道路", "大埔區", "大埔滘", "吐露港公路", "大埔滘吐露港公路", 22.4280, 114.1900),
            new Place("屯門公路", "道路", "荃灣區", "深井", "屯門公路", "深井屯門公路", 22.3700, 114.0560),
            new Place("吐露港公路（往大埔）", "道路", "大埔區", "大埔滘", "吐露港公路", "大埔滘吐露港公路", 22.4245, 114.2069),
            new Place("屯門公路（往屯門）", "道路", "荃灣區", "深井", "屯門公路", "深井屯門公路", 22.3698, 114.0629),
            new Place("呈祥道（往荔枝角）", "道路", "深水埗區", "長沙灣", "呈祥道", "長沙灣呈祥道", 22.3398, 114.1532),
            new Place("青朗公路（往元朗）", "道路", "荃灣區", "荃灣", "青朗公路", "荃灣青朗公路", 22.3941, 114.0904),
            new Place("告士打道（往銅鑼灣）", "道路", "灣仔區", "灣仔", "告士打道", "灣仔告士打道", 22.2798, 114.1731),
            new Place("東區走廊（往柴灣）", "道路", "東區", "北角", "東區走廊", "北角東區走廊", 22.2869, 114.1935),
            new Place("觀塘道（往觀塘）", "道路", "觀塘區", "觀塘", "觀塘道", "觀塘觀塘道", 22.3153, 114.2191),
            new Place("太子道東（往新蒲崗）", "道路", "九龍城區", "九龍城", "太子道東", "九龍城太子道東", 22.3278, 114.1913),
            new Place("彌敦道（往旺角）", "道路", "油尖旺區", "尖沙咀", "彌敦道", "尖沙咀彌敦道", 22.2995, 114.1717),
            new Place("粉嶺公路（往粉嶺）", "道路", "北區", "上水", "粉嶺公路", "上水粉嶺公路", 22.4725, 114.1281),
            new Place("荃灣路（往荃灣）", "道路", "荃灣區", "荃灣", "荃灣路", "荃灣荃灣路", 22.3625, 114.1166),
            new Place("屯門公路（往屯門）", "道路", "荃灣區", "深井", "屯門公路", "深井屯門公路", 22.3765, 114.0342),
            new Place("青沙公路（往沙田）", "道路", "葵青區", "葵芳", "青沙公路", "葵芳青沙公路", 22.3507, 114.1438)
    ));

    private HkPlaceTable() {
    }

    /**
     * Places whose name or address contains {@code keyword} (simplified and traditional characters
     * match each other; letters match in any case), best match first: name equal to the keyword,
     * name starting with it, name containing it, then address containing it; ties keep table order.
     * A non-empty {@code type} keeps places whose category contains it; a non-empty {@code city}
     * other than Hong Kong finds nothing.
     */
    public static List<Place> search(String keyword, String type, String city) {
        List<Place> found = new ArrayList<>();
        String key = normalise(keyword);
        // Only the fixed place table above is ever searched, unlike AMap's search service, which
        // queries its own servers. A keyword that is empty after trimming, or a non-empty city
        // that is not recognised as Hong Kong, returns an empty list rather than an error.
        if (key.isEmpty() || (city != null && !city.isEmpty() && !isHongKong(city))) {
            return found;
        }
        // The type filter only checks whether the normalised text occurs inside one of this
        // table's seven Chinese category words. AMap's numeric POI type codes therefore match no
        // place here, and neither do several types joined with "|".
        String wantedType = normalise(type);
        for (Place place : PLACES) {
            if (matchRank(place, key) < 4 && (wantedType.isEmpty() || normalise(place.category).contains(wantedType))) {
                found.add(place);
            }
        }
        found.sort(Comparator.comparingInt(place -> matchRank(place, key)));
        return found;
    }

    /** Places within {@code radiusMetres} of the point, nearest first. */
    public static List<Place> within(double latitude, double longitude, double radiusMetres) {
        List<Place> found = new ArrayList<>();
        for (Place place : PLACES) {
            if (distanceMetres(latitude, longitude, place.latitude, place.longitude) <= radiusMetres) {
                found.add(place);
            }
        }
        found.sort(Comparator.comparingDouble(place -> distanceMetres(latitude, longitude, place.latitude, place.longitude)));
        return found;
    }

    /** The nearest place, or null when the point lies outside Hong Kong. */
    public static Place nearestInHongKong(double latitude, double longitude) {
        if (latitude < 22.15 || latitude > 22.57 || longitude < 113.82 || longitude > 114.45) {
            return null;
        }
        Place nearest = null;
        double best = Double.MAX_VALUE;
        for (Place place : PLACES) {
            double d = distanceMetres(latitude, longitude, place.latitude, place.longitude);
            if (d < best) {
                best = d;
                nearest = place;
            }
        }
        return nearest;
    }

    /** Great-circle (haversine) distance in metres. */
    public static double distanceMetres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static int matchRank(Place place, String key) {
        if (place.matchName.equals(key)) {
            return 0;
        }
        if (place.matchName.startsWith(key)) {
            return 1;
        }
        if (place.matchName.contains(key)) {
            return 2;
        }
        return place.matchAddress.contains(key) ? 3 : 4;
    }

    private static boolean isHongKong(String city) {
        String c = normalise(city);
        return c.contains(normalise("香港")) || c.contains("hong kong") || c.equals("810000") || c.equals(CITY_CODE);
    }

    private static String normalise(String text) {
        if (text == null) {
            return "";
        }
        return ZhConverterUtil.toSimple(text.trim()).toLowerCase(Locale.ROOT);
    }
}
