/*
 * Declares no members, so implementing it, as IntroduceFragment does, adds only a type.
 */
package jp.gartador.rakuen.fragment;

public interface PageMarker {

}
