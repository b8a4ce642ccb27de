/*
 * Reuses the parent map screen and changes only the navigation action names it picks for opening
 * shop details.
 */
package app.rennenia;

import app.fensanor.FensaNorMapFragment;

/**
 * RenneNiaMapFragment
 * Apple car お店検索 マップ画面Fragment。app.fensanor.FensaNorMapFragment と同じ画面で、
 * お店詳細へは _apple_car のアクションで進む。
 */
public class RenneNiaMapFragment extends FensaNorMapFragment {

    @Override
    protected String detailsAction(boolean registered) {
        return registered ? "move_shop_details_apple_car" : "move_shop_details_not_registered_apple_car";
    }
}
