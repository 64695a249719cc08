package com.obnerel.tcgpacks.store;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The wire formats of the Store Manager's price sheet, and the server side of
 * its whole-sheet writes, which validate every line against the player, the
 * block, and the catalog.
 */
public final class StoreManager {
    /**
     * Caps both list codecs and the rows open() builds, so a gathered sheet always fits the codec.
     */
    private static final int MAX_LINES = 2048;

    private StoreManager() {
    }

    /** One line of the price sheet: a product with its price and the stock on hand. */
    public record Row(Product product, long price, int stock) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Row> STREAM_CODEC = StreamCodec.composite(
                Product.STREAM_CODEC, Row::product,
                ByteBufCodecs.VAR_LONG, Row::price,
                ByteBufCodecs.VAR_INT, Row::stock,
                Row::new);
    }

    /** One line written back: a product and its new price. */
    public record Line(Product product, long price) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Line> STREAM_CODEC = StreamCodec.composite(
                Product.STREAM_CODEC, Line::product,
                ByteBufCodecs.VAR_LONG, Line::price,
                Line::new);
    }

    /** Opens the sheet: the products, priced, with the shop's markup and its traffic reading. */
    public record Open(BlockPos pos, List<Row> rows, StoreTraffic traffic,
                       int markupPercent) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Open> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("tcgpacks", "manager_open"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Open> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Open::pos,
                Row.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_LINES)), Open::rows,
                StoreTraffic.STREAM_CODEC, Open::traffic,
                ByteBufCodecs.VAR_INT, Open::markupPercent,
                Open::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The edited sheet sent back; the server keeps only the prices it vouches for. */
    public record Prices(BlockPos pos, List<Line> lines,
                         int markupPercent) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Prices> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("tcgpacks", "manager_prices"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Prices> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Prices::pos,
                Line.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_LINES)), Prices::lines,
                ByteBufCodecs.VAR_INT, Prices::markupPercent,
                Prices::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Gathers the sheet: every priced product, the released catalog, and the
     * non-single products on the store's non-bulk shelves, sorted and capped
     * at the line limit.
     */
    public static Open open(ServerLevel level, BlockPos manager, ShopSignBlockEntity sign) {
        // A set, so a product that is priced, released and shelved yields one row; insertion order
        // is replaced by the sort below.
        Set<Product> products = new LinkedHashSet<>(sign.prices().all().keySet());
        products.addAll(Product.released(level)); // the whole catalog, priced or not
        for (BlockPos pos : sign.scan().shelves()) {
            // Bulk displays are skipped because they count as a whole. Singles are skipped because
            // they never get prices.
            if (level.getBlockEntity(pos) instanceof Stock shelf && !shelf.bulk()) {
                for (Product product : shelf.products()) {
                    if (!product.isSingle()) {
                        products.add(product);
                    }
                }
            }
        }
        List<Product> sorted = new ArrayList<>(products);
        sorted.sort(Product.ORDER);
        List<Row> rows = new ArrayList<>();
        for (Product product : sorted) {
            // The cap applies after sorting, so the products that sort last are the ones dropped;
            // the list codec refuses more than MAX_LINES.
            if (rows.size() < MAX_LINES) {
                rows.add(new Row(product, sign.prices().get(product), sign.stock(product)));
            }
        }
        return new Open(manager.immutable(), rows, StoreTraffic.of(level, sign), sign.markupPercent());
    }

    static void handlePrices(Prices payload, IPayloadContext context) {
        // The checks and writes run on the server thread, not the network thread.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)
                    || !(player.level() instanceof ServerLevel level)
                    || player.distanceToSqr(payload.pos().getCenter()) > 64.0
                    || !level.isLoaded(payload.pos())
                    || !(level.getBlockState(payload.pos()).getBlock() instanceof StoreManagerBlock)) {
                return;
            }
            ShopSignBlockEntity sign = StoreManagerBlock.findStore(level, payload.pos());
            // Every whole-sheet write requires the player to be allowed to manage this sign.
            if (sign == null || !sign.mayManage(player)) {
                return;
            }
            for (Line line : payload.lines()) {
                // Unknown products and singles are ignored. The price is clamped into
                // 0..MAX_PRICE, so -5 becomes 0 and 20_000_000 becomes 10_000_000.
                if (line.product().exists() && !line.product().isSingle()) {
                    sign.setPrice(line.product(), Math.max(0, Math.min(StorePrices.MAX_PRICE, line.price())));
                }
            }
            sign.setMarkupPercent(payload.markupPercent());
        });
    }
}
