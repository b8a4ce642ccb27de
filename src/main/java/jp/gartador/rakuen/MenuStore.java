package jp.gartador.rakuen;

import java.util.ArrayList;

/**
 * メニューのカテゴリーと、カテゴリーごとの品目。RootActivityImpl.menuDataStore。
 */
public class MenuStore {

    private final ArrayList categoryList = new ArrayList();
    private final ArrayList<ArrayList> menuLists = new ArrayList<>();

    public ArrayList getCategoryList() {
        return categoryList;
    }

    /** index 番目のカテゴリーの品目 */
    public ArrayList getMenuList(int index) {
        return index >= 0 && index < menuLists.size() ? menuLists.get(index) : new ArrayList();
    }

    public void addCategory(Object category, ArrayList menus) {
        categoryList.add(category);
        menuLists.add(menus == null ? new ArrayList() : menus);
    }

    public void clear() {
        categoryList.clear();
        menuLists.clear();
    }
}
