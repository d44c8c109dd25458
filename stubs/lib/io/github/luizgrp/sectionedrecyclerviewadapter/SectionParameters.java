/*
 * Stand-in for the SectionedRecyclerViewAdapter library's section layouts (no registry here serves
 * the library): written from WeaponsFragment's calls. See README, "Stand-ins".
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

public final class SectionParameters {
    final int headerResourceId;
    final int itemResourceId;

    private SectionParameters(Builder builder) {
        headerResourceId = builder.headerResourceId;
        itemResourceId = builder.itemResourceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private int headerResourceId;
        private int itemResourceId;

        public Builder headerResourceId(int headerResourceId) {
            this.headerResourceId = headerResourceId;
            return this;
        }

        public Builder itemResourceId(int itemResourceId) {
            this.itemResourceId = itemResourceId;
            return this;
        }

        /**
         * No checks here and no record of whether a header layout was set; an id never set stays
         * 0, yet a header row is still shown.
         */
        public SectionParameters build() {
            return new SectionParameters(this);
        }
    }
}
