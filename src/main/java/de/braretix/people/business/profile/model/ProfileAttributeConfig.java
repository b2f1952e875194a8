/*
 * Holds the immutable settings of one profile attribute: its type, name, display and search flags,
 * an optional search field and a multimap of translated values. Five shared constants describe the
 * built-in attributes and are built through one private factory with fixed defaults. Two derived
 * checks sit on top of the stored fields. isTranslated looks only at the type, and
 * isSearchInFacetsSupported combines that result with the searchable flag.
 */
package de.braretix.people.business.profile.model;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.people.business.search.model.SearchField;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ProfileAttributeConfig {

  /**
   * Only SELECT and CHECKRADIO count as translated in isTranslated; every other constant, UNKNOWN
   * included, is treated as untranslated.
   */
  public enum AttributeType {
    TEXT, TEXT_PHONE, TEXTAREA, SELECT, CHECKRADIO, MONTH_YEAR_PERIOD, DESCRIPTION, UNKNOWN
  }

  public enum StaticAttributeName {
    firstName, lastName, title, additionalTitle, active
  }

  /**
   * Of the five built-in constants, only first and last name are shown on the badge.
   */
  public static final ProfileAttributeConfig FIRST_NAME = createForStaticAttribute(
    "firstName", true, SearchField.Companion.getFirstName());
  public static final ProfileAttributeConfig LAST_NAME = createForStaticAttribute(
    "lastName", true, SearchField.Companion.getLastName());
  public static final ProfileAttributeConfig TITLE = createForStaticAttribute(
    "title", false, SearchField.Companion.getTitle());
  public static final ProfileAttributeConfig ADDITIONAL_TITLE = createForStaticAttribute(
    "additionalTitle", false, SearchField.Companion.getAdditionalTitle());
  /**
   * ACTIVE passes no search field, so its getSearchField yields an empty Optional.
   */
  public static final ProfileAttributeConfig ACTIVE = createForStaticAttribute(
    "active", false, null);

  private final AttributeType _type;
  private final String _name;
  private final boolean _visibleOnBadge;
  private final boolean _searchable;
  private final boolean _facetable;
  private final boolean _clickable;
  private final boolean _phoneNumber;
  private final Optional<SearchField> _searchField;
  private final ImmutableSetMultimap<String, String> _translatedValues;

  public ProfileAttributeConfig(final AttributeType type, final String name,
                                final boolean visibleOnBadge,
                                final boolean searchable, final boolean facetable,
                                final boolean clickable, final boolean phoneNumber,
                                @Nullable final SearchField searchField,
                                final ImmutableSetMultimap<String, String> translatedValues) {
    _type = type;
    _name = name;
    _visibleOnBadge = visibleOnBadge;
    _searchable = searchable;
    _facetable = facetable;
    _clickable = clickable;
    _phoneNumber = phoneNumber;
    // Wrapping here turns a null argument into Optional.empty, so getSearchField never hands out
    // null.
    _searchField = Optional.ofNullable(searchField);
    // The multimap is stored without copying; because it is an ImmutableSetMultimap, callers of
    // getTranslatedValues cannot change it.
    _translatedValues = translatedValues;
  }

  /**
   * Built-in attributes always get type TEXT, are searchable and facetable, are neither clickable
   * nor phone numbers, and carry an empty translation map.
   */
  @Nonnull
  private static ProfileAttributeConfig createForStaticAttribute(final String attributeName,
                                                                 final boolean visibleOnBadge,
                                                                 @Nullable final SearchField searchField) {
    return new ProfileAttributeConfig(AttributeType.TEXT, attributeName, visibleOnBadge, true,
      true, false, false, searchField, ImmutableSetMultimap.of());
  }

  @Nonnull
  public AttributeType getType() {
    return _type;
  }

  @Nonnull
  public String getName() {
    return _name;
  }

  public boolean isVisibleOnBadge() {
    return _visibleOnBadge;
  }

  public boolean isSearchable() {
    return _searchable;
  }

  public boolean isPhoneNumber() {
    return _phoneNumber;
  }

  public boolean isFacetable() {
    return _facetable;
  }

  public boolean isClickable() {
    return _clickable;
  }

  @Nonnull
  public Optional<SearchField> getSearchField() {
    return _searchField;
  }

  /**
   * For example, a searchable SELECT attribute returns false, while a searchable TEXT attribute
   * returns true. The facetable flag plays no part in this result.
   */
  public boolean isSearchInFacetsSupported() {
    return isSearchable() && !isTranslated();
  }

  /**
   * The result depends on the type alone, so a SELECT with an empty translation map still counts
   * as translated.
   */
  public boolean isTranslated() {
    return _type == AttributeType.SELECT || _type == AttributeType.CHECKRADIO;
  }

  @Nonnull
  public ImmutableSetMultimap<String, String> getTranslatedValues() {
    return _translatedValues;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("type", _type)
      .add("name", _name)
      .add("visibleOnBadge", _visibleOnBadge)
      .add("searchable", _searchable)
      .add("facetable", _facetable)
      .add("clickable", _clickable)
      .add("phoneNumber", _phoneNumber)
      .add("searchField", _searchField)
      .add("translatedValues", _translatedValues)
      .toString();
  }
}
