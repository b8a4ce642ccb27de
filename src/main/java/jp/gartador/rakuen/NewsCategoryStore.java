package jp.gartador.rakuen;

import java.util.ArrayList;

/**
 * お知らせのカテゴリーと、カテゴリーごとのお知らせ。RootActivityImpl.dataStoreQ。
 */
public class NewsCategoryStore {

    private final ArrayList<Integer> ids = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();
    private final ArrayList items = new ArrayList();
    private final java.util.HashMap<Integer, ArrayList> itemsByCategory = new java.util.HashMap<>();

    /** カテゴリーの ID (並び順) */
    public ArrayList<Integer> getIds() {
        return ids;
    }

    /** index 番目のカテゴリーの名前 */
    public String getName(int index) {
        return index >= 0 && index < names.size() ? names.get(index) : "";
    }

    /** すべてのお知らせ */
    public ArrayList getItems() {
        return items;
    }

    public ArrayList getItemsByCategory(int categoryId) {
        ArrayList list = itemsByCategory.get(categoryId);
        return list == null ? new ArrayList() : list;
    }

    public void addCategory(int id, String name) {
        ids.add(id);
        names.add(name == null ? "" : name);
    }

    public void addItem(int categoryId, Object item) {
        items.add(item);
        ArrayList list = itemsByCategory.get(categoryId);
        if (list == null) {
            list = new ArrayList();
            itemsByCategory.put(categoryId, list);
        }
        list.add(item);
    }

    public void clear() {
        ids.clear();
        names.clear();
        items.clear();
        itemsByCategory.clear();
    }
}
